/*
 * Shows one category's products as a three-column grid page. newInstance puts the category id into
 * the fragment's arguments, and onViewCreated reads it back. onViewCreated also builds an empty
 * list that the adapter shares by reference, then getProducts asks the server for that category on
 * an IO thread. handleResponseProducts refills the same list on the main thread and notifies the
 * adapter. Requests are gathered in mSubscription and unsubscribed in onDestroyView, so a reply
 * that arrives after the view is gone is not delivered. Tapping a product image asks MainActivity
 * to push that product's ItemFragment onto the home tab.
 */
package kz.soltavik.app.paybay;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.ItemFragment;
import kz.soltavik.app.paybay.models.Product;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * One category page of the home pager: the category's products in a three-column grid; tapping one
 * opens its ItemFragment over the home tab.
 */
public class ViewPagerCardFragment extends Fragment {
    /**
     * Key under which newInstance stores the category id in the arguments Bundle and onViewCreated
     * reads it back.
     */
    private static final String CATEGORY_ID_PARAM = "categoryId";

    private RecyclerView mRecyclerView;
    private ProductAdapter mAdapter;
    /**
     * The single list the adapter reads; handleResponseProducts changes it in place instead of
     * assigning a new list, so the adapter's reference stays current.
     */
    private List<Product> mProductList;
    private CompositeSubscription mSubscription;

    /**
     * The id goes into the arguments rather than a field because Android restores arguments when
     * it recreates the fragment.
     */
    public static ViewPagerCardFragment newInstance(int position, String categoryId) {
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID_PARAM, categoryId);
        ViewPagerCardFragment fragment = new ViewPagerCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            mRecyclerView = view.findViewById(R.id.category_recycler);
            mProductList = new ArrayList<>();
            mSubscription = new CompositeSubscription();
            mAdapter = new ProductAdapter(getContext(), mProductList);
            // Three columns, scrolling vertically, laid out in normal top-to-bottom order.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));
            mRecyclerView.setAdapter(mAdapter);
            // getArguments() is null if the fragment was built without newInstance; the resulting
            // exception is caught below and the grid stays empty.
            getProducts(getArguments().getString(CATEGORY_ID_PARAM));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getProducts(String categoryId) {
        try {
            // subscribeOn runs the request on an IO thread, and observeOn delivers the result on
            // the main thread so the handlers may touch views.
            mSubscription.add(NetworkUtil.getRetrofit().getProducts(categoryId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseProducts, this::handleErrorProducts));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponseProducts(Response response) {
        try {
            // A null product list leaves the current items on screen, while an empty list clears
            // the grid.
            if (response.getProductList() != null) {
                mProductList.clear();
                mProductList.addAll(response.getProductList());
                // The whole data set may have changed, so the adapter is told to rebind
                // everything.
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorProducts(Throwable e) {
        e.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes any request still in flight so its handlers never run against a destroyed
        // view.
        mSubscription.clear();
    }

    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
        private Context mContext;
        private List<Product> mProducts;

        public ProductAdapter(Context context, List<Product> products) {
            mContext = context;
            mProducts = products;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is inflated from row_shop_2 without attaching it, because RecyclerView
            // attaches it itself.
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_shop_2, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {
                final Product product = mProducts.get(position);
                holder.price.setText(formatPrice(product.getPrice()));
                // The image path is relative to the server's base URL; resize decodes a 200 by 200
                // pixel bitmap instead of the full-size file.
                Picasso.get()
                        .load(NetworkUtil.getBaseUrl() + product.getImg())
                        .resize(200, 200)
                        .into(holder.imageView);
                // The listener is set again on every bind because holders are reused; the final
                // product makes the lambda open this row's product.
                holder.imageView.setOnClickListener(v -> ((MainActivity) getActivity())
                        .pushFragments(MainActivity.TAB_HOME, ItemFragment.newInstance(product.getId()), true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SpannableString formatPrice(int price) {
            // Groups digits by the default locale, then turns commas into spaces: where the locale
            // groups with commas, 1234567 becomes "1,234,567" and then "₸ 1 234 567".
            String text = "\u20B8 " + String.format("%,d", price).replace(',', ' ');
            SpannableString spannableString = new SpannableString(text);
            // The span covers characters 0 to 2, the currency sign and the space after it, and
            // draws them at 70% of the text size.
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 2, 0);
            return spannableString;
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it changes only after the fragment refills
            // it and notifies.
            return mProducts.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView price;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.row_img);
                price = itemView.findViewById(R.id.row_price);
            }
        }
    }
}
