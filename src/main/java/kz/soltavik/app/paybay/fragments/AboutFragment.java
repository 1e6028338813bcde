/*
 * Shows contact phones and emails fetched from the server in a list. onViewCreated wires the
 * toolbar, the list and an adapter that shares the mContacts list, then subscribes to the contacts
 * request on an IO thread, with results handled on the main thread. handleResponseContacts fills
 * the shared list and notifies the adapter; tapping a row opens the dialer for a phone and an
 * email chooser otherwise. The subscription is cleared in onDestroyView so that no callback runs
 * against a destroyed view.
 */
package kz.soltavik.app.paybay.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.ContactItem;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AboutFragment extends Fragment {
    /**
     * Keys stored in each ContactItem. The adapter checks only for PHONE, so a row with any other
     * key is shown as an email.
     */
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";

    /**
     * Same list instance as the adapter's, so entries added here appear after
     * notifyDataSetChanged.
     */
    private List<ContactItem> mContacts;
    private ContactAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private CompositeSubscription mSubscription;

    private Toolbar mToolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure during setup is swallowed, and the screen may then be only partly wired.
        try {
            mToolbar = view.findViewById(R.id.toolbar);

            mContacts = new ArrayList<>();
            mSubscription = new CompositeSubscription();
            mRecyclerView = view.findViewById(R.id.contactsRec);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mAdapter = new ContactAdapter(getContext(), mContacts);
            mRecyclerView.setAdapter(mAdapter);

            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity)getActivity()).getSupportActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            // The toolbar's up arrow acts like the system Back key, which MainActivity handles
            // with its per-tab stacks.
            mToolbar.setNavigationOnClickListener(v -> ((MainActivity)getActivity()).onBackPressed());

            // Putting observeOn before subscribeOn still means the request runs on the IO
            // scheduler and both callbacks arrive on the main thread.
            mSubscription.add(NetworkUtil.getRetrofit()
                    .getContacts()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseContacts, this::handleErrorContacts));

        } catch (Exception ignored) {
        }
    }

    /**
     * Appends phones first and then emails, so the list shows them in that order; a missing
     * contact block or a missing list adds nothing for that group. A second response would append
     * to the list rather than replace it.
     */
    private void handleResponseContacts(Response response) {
        try {
            if (response.getContact() != null) {
                if (response.getContact().getPhones() != null) {
                    List<String> phones = response.getContact().getPhones();

                    for (int i = 0; i < phones.size(); i++)
                        mContacts.add(new ContactItem(PHONE, phones.get(i)));
                }

                if (response.getContact().getEmails() != null) {
                    List<String> emails = response.getContact().getEmails();

                    for (int i = 0; i < emails.size(); i++)
                        mContacts.add(new ContactItem(EMAIL, emails.get(i)));
                }

                // Notified only when a contact block arrived, after both groups have been added.
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Any request failure only shows the generic network error text, and the list stays empty.
     */
    private void handleErrorContacts(Throwable t) {
        Toast.makeText(getContext(), getResources().getString(R.string.network_error),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes the pending request so that the handlers cannot touch the adapter after the
        // view is gone.
        mSubscription.clear();
    }

    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
        private Context mContext;
        private List<ContactItem> mContactItems;

        public ContactAdapter(Context context, List<ContactItem> items) {
            this.mContext = context;
            this.mContactItems = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.contact_row, viewGroup, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            try {
                ContactItem item = mContactItems.get(i);
                viewHolder.txt.setText(item.getPhoneOrEmail());

                // PHONE rows open the dialer filled in with the number through a tel: URI; they do
                // not place the call.
                if (item.getKey().equals(PHONE)) {
                    viewHolder.img.setImageDrawable(getResources().getDrawable(R.drawable.call_icon));

                    viewHolder.txt.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + item.getPhoneOrEmail()));
                        startActivity(intent);
                    });
                } else {
                    viewHolder.img.setImageDrawable(getResources().getDrawable(R.drawable.letter_icon));

                    viewHolder.txt.setOnClickListener(v -> {
                        // Other rows open a send chooser with the address as the only recipient;
                        // the type string is passed as written.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[] {item.getPhoneOrEmail()});
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    });
                }
            } catch (Exception ignored) {}
        }

        @Override
        public int getItemCount() {
            return mContactItems.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView img;
            public TextView txt;

            public ViewHolder(View v) {
                super(v);

                img = v.findViewById(R.id.row_contact_img);
                txt = v.findViewById(R.id.row_contact_phone);
            }
        }
    }
}
