/*
 * Collects a card's number, holder name and expiry month and year, and checks them in saveCard in
 * a fixed order. It stops at the first bad value and reports it on the field or in a toast. When
 * every check passes, it posts the card with the stored token. A successful reply toasts and goes
 * back to the previous screen, a refusal shows the server's message, and a network failure shows
 * the network_error string. Requests are held in mSubscription and unsubscribed in onDestroyView.
 */
package kz.soltavik.app.paybay.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;
import ru.quasavia.sdk.view.components.CardHolderNameEditView;
import ru.quasavia.sdk.view.components.CardNumberEditView;
import ru.quasavia.sdk.view.components.MonthChooser;
import ru.quasavia.sdk.view.components.YearChooser;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Adds a payment card to the user's account; opened from the checkout's card picker and returns
 * to it once the server has stored the card.
 */
public class NewCardFragment extends Fragment {
    private Toolbar mToolbar;
    private CardNumberEditView numberView;
    private CardHolderNameEditView holderView;
    private MonthChooser monthChooser;
    private YearChooser yearChooser;
    private Button saveBtn;
    private CompositeSubscription mSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            mToolbar = view.findViewById(R.id.toolbar);
            numberView = view.findViewById(R.id.new_card_number);
            holderView = view.findViewById(R.id.new_card_holder);
            monthChooser = view.findViewById(R.id.new_card_month);
            yearChooser = view.findViewById(R.id.new_card_year);
            saveBtn = view.findViewById(R.id.new_card_save);
            mSubscription = new CompositeSubscription();

            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar's up arrow acts exactly like the back button.
            mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            saveBtn.setOnClickListener(v -> saveCard());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveCard() {
        String number = numberView.getValue();
        String holder = holderView.getValue().trim();
        // Only exactly sixteen digits pass; a 15- or 19-digit number, or any separator in the
        // value, is rejected.
        if (!number.matches("\\d{16}")) {
            numberView.setError("Введите 16 цифр номера карты");
            return;
        }
        // The name was trimmed above, so a name made only of spaces counts as empty.
        if (holder.isEmpty()) {
            holderView.setError("Введите имя владельца карты");
            holderView.focus();
            return;
        }
        // A null value means no month has been picked yet; the year is checked the same way next.
        if (monthChooser.getValue() == null) {
            Toast.makeText(getContext(), getString(R.string.enter_exp_month), Toast.LENGTH_SHORT).show();
            return;
        }
        if (yearChooser.getValue() == null) {
            Toast.makeText(getContext(), getString(R.string.enter_exp_year), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Paper must be initialised before book() is used; with no saved token read returns
            // null, and the service then sends an empty Authorization header.
            Paper.init(getContext());
            String token = Paper.book().read("token");
            mSubscription.add(NetworkUtil.getRetrofit(token)
                    .addCard(number, holder, monthChooser.getValue(), yearChooser.getValue())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseCard, this::handleErrorCard));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponseCard(Response response) {
        try {
            // Card replies report success through isSuccessCard, separately from the isSuccess
            // flag that sign-in uses.
            if (response.isSuccessCard()) {
                Toast.makeText(getContext(), "Карта добавлена", Toast.LENGTH_SHORT).show();
                // Going back returns to the screen that opened this one.
                getActivity().onBackPressed();
            } else {
                Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorCard(Throwable error) {
        try {
            error.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending save so its handlers cannot run after the view is destroyed.
        mSubscription.clear();
    }
}
