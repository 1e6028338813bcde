/*
 * Shows the shopping basket stored locally with Paper under the key "basket2", together with a
 * horizontal strip of category tabs loaded over the network through Retrofit and RxJava. initViews
 * builds both lists and their adapters, reads the basket, starts the category request and computes
 * the total. Each adapter holds the same list instance as the fragment, so changes made by a row
 * are seen by the fragment. After every amount change or removal, OrderAdapter writes the whole
 * list back to Paper, calls calculateOverall to refresh the total and asks MainActivity to update
 * the basket badge. The make-order button passes the last computed total on to BasketFragment.
 */
package kz.soltavik.app.paybay.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Category;
import kz.soltavik.app.paybay.models.Order;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OrderFragment extends Fragment {
    private RecyclerView orderRecycler;
    /**
     * The same list instance is handed to OrderAdapter, which edits and removes items in it; the
     * make-order check reads its size.
     */
    private List<Order> mBaskets;
    private OrderAdapter mOrderAdapter;

    private RecyclerView tabsRecycler;
    private TabAdapter tabAdapter;
    /**
     * Filled only by handleResponseCateg; TabAdapter keeps this same reference, so appending here
     * is enough before notifying it.
     */
    private List<Category> mTabs;

    private TextView totalTxt;
    private Button makeOrderBtn;

    /**
     * Holds the category request so onDestroyView can drop it; it must exist before getCategories
     * adds to it.
     */
    private CompositeSubscription mSubscription;

    /**
     * Last total from calculateOverall, in whole units of price; it is only correct after that
     * method has run over the current basket.
     */
    private int summ = 0;
    private Toolbar mToolbar;

    public OrderFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because the listener uses makeOrderBtn and mBaskets, which it
        // assigns.
        initViews(view);
        setListeners();
    }

    private void setListeners() {
        try {
            makeOrderBtn.setOnClickListener(v -> {
                // An empty basket shows a toast instead of navigating. Otherwise the total is
                // passed as a decimal string, so a total of 4900 becomes "4900".
                if (mBaskets.size() != 0)
                    try {
                        ((MainActivity) getActivity()).pushFragments(MainActivity.TAB_BASKET, BasketFragment.newInstance("" + summ), true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else {
                    Toast.makeText(getContext(), "Корзина пуста", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        try {
            totalTxt = view.findViewById(R.id.f_order_total);
            tabsRecycler = view.findViewById(R.id.tabs);
            mToolbar = view.findViewById(R.id.toolbar);
            makeOrderBtn = view.findViewById(R.id.f_order_make_order);
            orderRecycler = view.findViewById(R.id.f_order_recycler);
            // Paper has to be initialised before getBasket calls Paper.book().
            Paper.init(getContext());

            mSubscription = new CompositeSubscription();
            ( (MainActivity) getActivity()).setSupportActionBar(mToolbar);
            mTabs = new ArrayList<>();
            tabAdapter = new TabAdapter(getContext(),mTabs);
            // Tabs scroll sideways; the basket list below scrolls vertically.
            tabsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            tabsRecycler.setAdapter(tabAdapter);

            mBaskets = new ArrayList<>();
            mOrderAdapter = new OrderAdapter(getContext(), mBaskets);
            orderRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            orderRecycler.setAdapter(mOrderAdapter);

            // The category request is asynchronous and fills the tabs later. getBasket, however,
            // fills mBaskets at once, so calculateOverall right after it already sees the stored
            // items.
            getCategories();
            getBasket();
            calculateOverall(mBaskets);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getBasket() {
        try {
            // If nothing is stored yet, the empty default list is read. Items are appended to the
            // existing list rather than replacing it, so the adapter's reference stays valid.
            mBaskets.addAll(Paper.book().read("basket2", new ArrayList<Order>()));
            mOrderAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCategories() {
        try {
            // subscribeOn moves the request to the IO scheduler and observeOn delivers both the
            // result and the error on the main thread, so the handlers can touch views and show
            // toasts.
            mSubscription.add(NetworkUtil.getRetrofit()
                    .getCategories()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseCateg, this::handleErrorCateg));
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponseCateg(Response response) {
        try {
            // A response without a category list leaves the tabs as they are.
            if (response.getCategoryList() != null) {
                mTabs.addAll(response.getCategoryList());
                tabAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorCateg(Throwable throwable) {
        try {
            throwable.printStackTrace();
            // Failures are reported only as a short toast; the tab strip stays empty.
            Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear unsubscribes a request that is still pending, so its handlers do not run against
        // views that are gone. The composite stays usable afterwards.
        mSubscription.clear();
    }

    /**
     * Sums price times amount over all items into summ and shows it. For example, items at 1500 ×
     * 3 and 200 × 2 give 4500 + 400 = 4900. The adapter calls this after each change, so an empty
     * list gives a total of 0.
     */
    final void calculateOverall(List<Order> items) {
        try {
            summ = 0;
            for (Order item : items)
                summ += item.getProduct().getPrice() * item.getAmount();

            // TextUtils.concat keeps the size span from formatPrice, which a plain String
            // concatenation would drop.
            totalTxt.setText(TextUtils.concat("Итого: ", formatPrice(summ)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SpannableString formatPrice(int price) {
        // "%,d" groups thousands with the default locale's separator, and any comma is then turned
        // into a space. In a comma-grouping locale, 1234567 becomes "1,234,567" and then "1 234
        // 567".
        String num = String.format("%,d", price).replace(',', ' ');
        String text = "\u20B8 " + num;
        SpannableString ss1 =  new SpannableString(text);
        // Characters 0 to 2 are the currency sign and the space after it; they are drawn at 70% of
        // the text size.
        ss1.setSpan(new RelativeSizeSpan(0.7f), 0, 2, 0);

        return ss1;
    }

    /**
     * Declared as an inner class so its click handler can reach the fragment's getActivity().
     */
    public class TabAdapter extends RecyclerView.Adapter<TabAdapter.ViewHolder> {
        private Context mContext;
        private List<Category> mTabs;

        public TabAdapter(Context context, List<Category> tabs) {
            mContext = context;
            mTabs = tabs;
        }

        @Override
        public TabAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new TabAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.custom_tab, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TabAdapter.ViewHolder viewHolder, int i) {
            Category tab = mTabs.get(i);
            viewHolder.title.setText(tab.getName());
            // A category without an image gets a bundled drawable; otherwise its relative image
            // path is appended to the API base URL. Both are resized to the same 90×40.
            if (tab.getImg() == null) {
                Picasso.get().load(R.drawable.cleaning_back)
                        .resize(90, 40)
                        .into(viewHolder.backImg);
            } else {
                Picasso.get().load(NetworkUtil.getBaseUrl() + tab.getImg())
                        .resize(90, 40)
                        .into(viewHolder.backImg);
            }

            // The position captured at bind time is what MainActivity receives as the selected
            // tab.
            viewHolder.title.setOnClickListener(v -> {
                ((MainActivity)getActivity()).setThisPos(i);
            });
        }

        @Override
        public int getItemCount() {
            return mTabs.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public RoundedImageView backImg;
            public ConstraintLayout mLayout;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tab_title);
                backImg = itemView.findViewById(R.id.tab_img);
                mLayout = itemView.findViewById(R.id.tab_back);
            }
        }
    }

    /**
     * Its list is the fragment's mBaskets; removals here change what the fragment totals and what
     * the make-order check sees.
     */
    public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
        private Context mContext;
        List<Order> mBasketItems;
        public static final int EVEN_ROW = 0;
        public static final int ODD_ROW = 2;

        public OrderAdapter(Context context, List<Order> list) {
            mContext = context;
            mBasketItems = list;
        }

        // Rows alternate between the two basket layouts
        @Override
        public int getItemViewType(int position) {
            // View type is 0 for even positions and 2 for odd ones, matching EVEN_ROW and ODD_ROW;
            // any other result would hit the exception in onCreateViewHolder. For example,
            // position 5 gives (5 % 2) * 2 = 2.
            return (position % 2) * 2;
        }

        @Override
        public @NonNull ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each branch inflates a different row layout; the exception only fires if
            // getItemViewType returns a value other than the two constants.
            if (viewType == EVEN_ROW)
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_basket_1, viewGroup, false));
            else if (viewType == ODD_ROW)
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_basket_2, viewGroup, false));
            else
                throw new RuntimeException("The type has to be ONE or TWO");

        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            try {
                final Order item = mBasketItems.get(i);
                viewHolder.nameTxt.setText(item.getProduct().getName());
                viewHolder.priceTxt.setText(formatPrice(item.getProduct().getPrice()));
                // This local row total shadows the fragment's summ field and does not change it.
                int summ = item.getProduct().getPrice() * item.getAmount();
                viewHolder.totalTxt.setText(formatPrice(summ));
                viewHolder.cntTxt.setText("" + item.getAmount());
                Picasso.get().load(NetworkUtil.getBaseUrl() + item.getProduct().getImg())
                        .resize(200, 200)
                        .into(viewHolder.img);

                viewHolder.plusLay.setOnClickListener(v -> {
                    // The current count is read back from the row's text rather than from the
                    // item; the text is rewritten on every change.
                    int cnt = Integer.valueOf(viewHolder.cntTxt.getText().toString());
                    // The amount stops at 1000.
                    if (cnt < 1000) cnt += 1;

                    // The new amount is stored on the item first, so the write to Paper and the
                    // recalculated total both include it.
                    item.setAmount(cnt);
                    viewHolder.cntTxt.setText("" + cnt);
                    viewHolder.totalTxt.setText(formatPrice(cnt * item.getProduct().getPrice()));
                    // The whole list is persisted on every tap, not just the changed item.
                    Paper.book().write("basket2", mBasketItems);
                    calculateOverall(mBasketItems);
                    ((MainActivity) getActivity()).setBadgeToBasket();

                });

                viewHolder.minusLay.setOnClickListener(v -> {
                    int cnt = Integer.valueOf(viewHolder.cntTxt.getText().toString());
                    // A count is lowered only when it is at least 1. For 3 the row updates to 2.
                    // For 1 the result is 0: the item keeps amount 1 and a confirmation dialog
                    // opens instead.
                    if (cnt >= 1) cnt -= 1;

                    if (cnt >= 1) {
                        item.setAmount(cnt);
                        viewHolder.cntTxt.setText("" + cnt);
                        viewHolder.totalTxt.setText(formatPrice(cnt * item.getProduct().getPrice()));
                    }

                    // While the dialog is open, nothing has been saved or changed yet; choosing
                    // "no" or dismissing it leaves the row showing its old count.
                    if (cnt == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Действительно ли Вы хотите удалить товар из корзины ?")
                                .setPositiveButton("Да, удалить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // The item is removed by the position bound to this row.
                                        // notifyDataSetChanged rebinds every row, so later rows
                                        // get listeners with their shifted positions.
                                        mBasketItems.remove(i);
                                        notifyDataSetChanged();
                                        // The removal is persisted before the total and badge are
                                        // refreshed, so both reflect the shortened list.
                                        Paper.book().write("basket2", mBasketItems);
                                        calculateOverall(mBasketItems);
                                        ((MainActivity) getActivity()).setBadgeToBasket();
                                    }
                                })
                                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true);
                        builder.create().show();
                    } else {
                        // An ordinary decrement persists the new amount and refreshes the total
                        // and badge, just as the plus button does.
                        Paper.book().write("basket2", mBasketItems);
                        calculateOverall(mBasketItems);
                        ((MainActivity) getActivity()).setBadgeToBasket();
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mBasketItems.size();
        }

        /**
         * Both row layouts must contain every id looked up here, since one holder class serves
         * both view types.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameTxt;
            public TextView priceTxt;
            public TextView totalTxt;
            public TextView cntTxt;
            public ImageView img;
            public ConstraintLayout plusLay;
            public ConstraintLayout minusLay;

            public ViewHolder(View view) {
                super(view);
                nameTxt = view.findViewById(R.id.row_name);
                totalTxt = view.findViewById(R.id.row_summ);
                priceTxt = view.findViewById(R.id.row_price);
                img = view.findViewById(R.id.row_img);

                plusLay = view.findViewById(R.id.plus);
                minusLay = view.findViewById(R.id.minus);
                cntTxt = view.findViewById(R.id.row_cnt);
            }
        }
    }

}
