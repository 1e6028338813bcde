/*
 * Shows one product, loaded from the network by the id passed to newInstance, and lets the user
 * pick a quantity and save it into a basket list that Paper stores under "basket2". onCreate reads
 * the id and creates the subscription container. onCreateView binds views, attaches the +/− and
 * add listeners, loads the saved basket, pre-fills the count if the product is already in it, and
 * starts the request. onViewCreated then builds the image pager over the shared images list, which
 * handleResponseProduct fills when the product arrives. onDestroyView cancels the pending request.
 */
package kz.soltavik.app.paybay.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Item;
import kz.soltavik.app.paybay.models.Order;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import me.relex.circleindicator.CircleIndicator;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ItemFragment extends Fragment {

    /**
     * Key shared by newInstance and onCreate; both must use it for the product id to arrive.
     */
    private static final String PRODUCT_ID_PARAM = "productId";

    private CompositeSubscription mSubscription;
    private TextView nameTxt, descrTxt, volumeTxt, totalTxt, priceTxt, cnt;
    private Button addToBasket;
    private ViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private Item item;
    private int price;
    private CircleIndicator mIndicator;
    private Toolbar mToolbar;
    private String prId;
    private List<String> images;
    /**
     * In-memory copy of the stored basket; each change is written back whole, so storage matches
     * this list after every edit.
     */
    private List<Order> basketList;
    private ConstraintLayout minus, plus;

    /**
     * The id is kept in the arguments bundle so it survives the fragment being recreated, and
     * onCreate reads it back from there.
     */
    public static ItemFragment newInstance(String  productId) {
        Bundle args = new Bundle();
        args.putSerializable(PRODUCT_ID_PARAM, productId);
        ItemFragment fragment = new ItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Get the product that's clicked
     *
     */
    private void getProduct(){
        try{
            // The request runs on an io thread and its results come back on the main thread; the
            // subscription is kept so onDestroyView can cancel it.
            mSubscription.add(NetworkUtil.getRetrofit().getOne(prId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(response -> handleResponseProduct(response),
                            throwable -> handleErrorProduct(throwable)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleResponseProduct(Response response) {
        try{
            // Kept so the add button can build an Order from it; until the response arrives item
            // is null and that button only shows a retry toast.
            item = response.getProduct();
            if (item != null){
                getActivity().runOnUiThread(() -> {
                    nameTxt.setText(item.getName());
                    descrTxt.setText(item.getDescription());
                    volumeTxt.setText(item.getMeasure().getAmount() + " " + item.getMeasure().getUnit());
                    // price drives the totals shown by the +/− buttons; it is 0 before this point,
                    // so any total shown earlier reads ₸ 0.
                    price = item.getPrice();
                    priceTxt.setText(formatPrice(price));
                    // Uses the count already on screen, which checkProductInBasket may have set
                    // from the basket; e.g. a saved amount of 3 at price 1500 gives ₸ 4 500.
                    totalTxt.setText(formatPrice(item.getPrice() * Integer.valueOf(cnt.getText().toString())));
                    // images is the same list the adapter holds, so appending and then notifying
                    // adds pager pages; the indicator is attached afterwards so its dots match the
                    // loaded images.
                    images.addAll(item.getDesImg());
                    mAdapter.notifyDataSetChanged();
                    mIndicator.setViewPager(mViewPager);
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleErrorProduct(Throwable error) {
        error.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() stops the pending request so its handlers don't touch this destroyed layout, and
        // unlike unsubscribe() it leaves the composite usable if the view is created again.
        mSubscription.clear();
    }

    /*
     *  Custom text style input currency
     */
    private SpannableString formatPrice(int p){
        // Example with comma grouping: 12500 formats as "12,500", becomes "12 500", and the result
        // reads "₸ 12 500".
        String tmp = String.format("%,d", p).replace(',', ' ');
        SpannableString spannableString = new SpannableString("\u20B8 " + tmp); //We use code 8376 in order to place the KZT currency symbol
        // Characters 0 to 2 are the currency sign and the space after it, so only those shrink to
        // 70% beside the full-size number.
        spannableString.setSpan(new RelativeSizeSpan(0.7f), 0,2,0); // set size
        return spannableString;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            prId = getArguments().getString(PRODUCT_ID_PARAM);
            // Created once per fragment instance, because getProduct in onCreateView adds to it
            // and onDestroyView clears it.
            mSubscription = new CompositeSubscription();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setListeners(){
        try{
            minus.setOnClickListener(v->{
                // The quantity lives only in the count text view, so it is parsed back on every
                // press and must always hold digits.
                int cnt_prod = Integer.valueOf(cnt.getText().toString());
                if (cnt_prod > 0){
                    cnt_prod = cnt_prod-1;
                }
                // Reaching zero, including a press while already at 0, drops this product from the
                // basket and saves the change; e.g. 1 → 0 removes the stored Order.
                if (cnt_prod == 0){
                    removeProductFromBasket();
                    Paper.book().write("basket2", basketList);
                    addToBasket.setText("Добавить в корзину");
                    ((MainActivity)getActivity()).setBadgeToBasket();
                }
                cnt.setText(""+cnt_prod);
                // The total is the count times the unit price; e.g. 2 × 1500 gives ₸ 3 000.
                totalTxt.setText(formatPrice(cnt_prod * price));

            });

            plus.setOnClickListener(v -> {
                int cnt_prod = Integer.valueOf(cnt.getText().toString());
                // The counter stops at 1000.
                if (cnt_prod < 1000) cnt_prod = cnt_prod+1;
                cnt.setText(""+cnt_prod);
                totalTxt.setText(formatPrice(cnt_prod * price));
            });

            addToBasket.setOnClickListener(v -> {
                int cnt_prod = Integer.valueOf(cnt.getText().toString());
                // Needs a positive count and a loaded product; otherwise nothing is saved.
                if (cnt_prod > 0 && item != null){
                    // Removing first replaces any earlier entry for this product instead of
                    // duplicating it, so the saved amount becomes the current count, not a sum.
                    removeProductFromBasket();
                    basketList.add(new Order(item, cnt_prod));
                    Paper.book().write("basket2", basketList);
                    Toast.makeText(getContext(), "Товар в корзине", Toast.LENGTH_SHORT).show();
                    ((MainActivity)getActivity()).setBadgeToBasket();
                    // After saving, the screen closes and returns to the previous fragment.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }else {
                    Toast.makeText(getContext(), "Повторите попытку", Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *  Removes this product from the basket list
     *
     */
    private void removeProductFromBasket(){
        try{
            // Iterator.remove deletes during traversal without the ConcurrentModificationException
            // that removing from the list inside a for-each would raise; every Order whose product
            // id equals prId is removed.
            Iterator<Order> i = basketList.listIterator();
            while (i.hasNext()){
                if (i.next().getProduct().getId().equals(prId)){
                    i.remove();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item, container, false);
        nameTxt = v.findViewById(R.id.f_item_name);
        descrTxt = v.findViewById(R.id.f_item_descr);
        volumeTxt = v.findViewById(R.id.f_item_volume);
        totalTxt = v.findViewById(R.id.f_item_total);
        priceTxt = v.findViewById(R.id.f_item_price);
        cnt = v.findViewById(R.id.f_item_count);
        addToBasket = v.findViewById(R.id.f_item_addtobasket);
        mViewPager = v.findViewById(R.id.f_item_viewpager);
        mToolbar = v.findViewById(R.id.toolbar);
        minus = v.findViewById(R.id.minus);
        plus = v.findViewById(R.id.plus);
        // Paper must be initialised before the Paper.book() reads below and the writes in the
        // listeners.
        Paper.init(getContext());
        // Listeners can be attached before basketList is loaded because they only read it when
        // clicked.
        setListeners();
        // Created before onViewCreated, which passes this same list to the adapter.
        images = new ArrayList<>();

        // An absent key yields a fresh empty list, so basketList is never null after this line.
        basketList = Paper.book().read("basket2", new ArrayList<Order>());
        // Runs before the network call so a saved quantity shows immediately.
        checkProductInBasket();
        // The response is delivered to the main thread only after onViewCreated, which runs right
        // after this method returns, so mAdapter and mIndicator exist by the time
        // handleResponseProduct uses them.
        getProduct();
        return v;
    }

    private void checkProductInBasket(){
        try{
            for (Order p : basketList){
                // Matches by product id; if several entries match, the last one's amount is what
                // stays on screen.
                if (p.getProduct().getId().equals(prId)){
                    addToBasket.setText("Товар в корзине");
                    cnt.setText(""+p.getAmount());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps images itself rather than a copy, so images added later in
        // handleResponseProduct show up after a notify.
        mAdapter = new ViewPagerAdapter(getContext(), images);
        mViewPager.setAdapter(mAdapter);
        try {
            mIndicator = view.findViewById(R.id.indicator);

            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mToolbar.setNavigationOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStackImmediate());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One page per image path in the shared list; the page count follows the list size at each
     * notify.
     */
    public class ViewPagerAdapter extends PagerAdapter{
        private Context context;
        private List<String> imgList;

        public ViewPagerAdapter(Context context, List<String> imgList) {
            this.context = context;
            this.imgList = imgList;
        }

        @Override
        public int getCount() {
            return imgList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.row_item_viewpager, null);
                ImageView imageView = itemView.findViewById(R.id.row_img);
                // Image paths are relative and joined to the network base URL; Picasso loads them
                // asynchronously into the page.
                Picasso.get()
                        .load(NetworkUtil.getBaseUrl() + imgList.get(position))
                        .into(imageView);
            // The page view itself is returned as the key object, so isViewFromObject compares by
            // identity and destroyItem casts it back to a View.
            container.addView(itemView, 0);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
