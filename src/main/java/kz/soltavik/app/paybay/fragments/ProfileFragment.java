/*
 * Decides on opening whether the user is signed in by looking for a token in Paper. With a token,
 * getUser fetches the profile, and showUser hides the sign-in form and fills in the name and
 * phone. Without a token, or when that fetch fails, the sign-in form is shown. signIn posts the
 * phone and password; when the reply reports success and carries a token, the token is stored and
 * the user shown. Other replies show the server's error text, and network failures show the
 * network_error string.
 */
package kz.soltavik.app.paybay.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.models.User;
import kz.soltavik.app.paybay.network.NetworkUtil;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The user's profile. Without a stored token it signs the user in by phone and password and keeps
 * the server's token in Paper under "token", which the history, checkout and address screens send.
 */
public class ProfileFragment extends Fragment {
    private Toolbar mToolbar;
    private LinearLayout signInLay, userLay;
    private EditText phoneEdt, passwordEdt;
    private Button signInBtn;
    private TextView nameTxt, phoneTxt;
    private CompositeSubscription mSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            mToolbar = view.findViewById(R.id.toolbar);
            signInLay = view.findViewById(R.id.profile_sign_in_layout);
            userLay = view.findViewById(R.id.profile_user_layout);
            phoneEdt = view.findViewById(R.id.profile_phone_edt);
            passwordEdt = view.findViewById(R.id.profile_password_edt);
            signInBtn = view.findViewById(R.id.profile_sign_in_btn);
            nameTxt = view.findViewById(R.id.profile_name_txt);
            phoneTxt = view.findViewById(R.id.profile_phone_txt);
            mSubscription = new CompositeSubscription();

            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

            signInBtn.setOnClickListener(v -> signIn());

            // Paper must be initialised before book(); a missing token reads as null.
            Paper.init(getContext());
            String token = Paper.book().read("token");
            if (token != null) {
                getUser(token);
            } else {
                // The sign-in form is made visible only here and when fetching the user fails, and
                // showUser is the only place that hides it.
                signInLay.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signIn() {
        // The phone is trimmed but the password is not, so spaces typed in a password are sent as
        // they are.
        String phone = phoneEdt.getText().toString().trim();
        String password = passwordEdt.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(getContext(), "Заполните телефон и пароль", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // No token exists yet, so the service without an Authorization header is used.
            mSubscription.add(NetworkUtil.getRetrofit().signIn(phone, password)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseSignIn, this::handleError));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponseSignIn(Response response) {
        try {
            // Success without a token is treated like a refusal, so only a usable token is ever
            // stored.
            if (response.isSuccess() && response.getToken() != null) {
                // The token is saved before the user is shown, so it stays stored even if the
                // reply carries no user.
                Paper.book().write("token", response.getToken());
                showUser(response.getUser());
            } else {
                Toast.makeText(getContext(), response.getError(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getUser(String token) {
        try {
            // The token service adds the Authorization header that the user endpoint needs.
            mSubscription.add(NetworkUtil.getRetrofit(token).getUser()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(response -> showUser(response.getUser()), error -> {
                        // A token the server no longer takes leaves the sign-in form open.
                        signInLay.setVisibility(View.VISIBLE);
                        handleError(error);
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUser(User user) {
        // A null user leaves both layouts as they were.
        if (user != null) {
            signInLay.setVisibility(View.GONE);
            userLay.setVisibility(View.VISIBLE);
            nameTxt.setText(user.getName());
            phoneTxt.setText(user.getPhone());
        }
    }

    private void handleError(Throwable error) {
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
        // Cancels a pending sign-in or user request so its handlers do not touch views that no
        // longer exist.
        mSubscription.clear();
    }
}
