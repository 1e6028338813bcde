/*
 * Shows the products linked to a banner in a three-column grid and lets the user replace them with
 * the results of a typed search. onCreateView reads the banner from the arguments. onViewCreated
 * then sets up the views, the search field and the toolbar, builds the adapter over mProductList
 * and requests products by the banner's keywords. The banner reply appends to that shared list. A
 * submitted query first drops pending requests, and its reply replaces the list's contents. Every
 * handler changes the one list the adapter also holds and then notifies the adapter.
 */
package kz.soltavik.app.paybay.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Banner;
import kz.soltavik.app.paybay.models.Item;
import kz.soltavik.app.paybay.models.SearchItem;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BannerSearchFragment extends Fragment {

    /**
     * Key under which newInstance stores the banner and onCreateView reads it back.
     */
    private static final String BANNER_PARAM = "query";
    private Toolbar mToolbar;
    private SearchView mSearchView;

    private Banner mBanner;
    private RecyclerView mRecyclerView;
    private SearchAdapter mAdapter;
    private TextView searchTxt;
    /**
     * One list instance shared with SearchAdapter; handlers fill it in place and then notify the
     * adapter, so reassigning it would leave the grid showing a stale list.
     */
    private List<Item> mProductList;
    /**
     * Holds the pending network requests so searchProduct and onDestroyView can unsubscribe them.
     */
    private CompositeSubscription mSubscription;



    /**
     * The banner travels as a Serializable argument; a fragment built any other way has null
     * arguments and fails in onCreateView.
     */
    public static BannerSearchFragment newInstance(Banner banner){
        Bundle bundle = new Bundle();
        bundle.putSerializable(BANNER_PARAM, banner);
        BannerSearchFragment fragment = new BannerSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Also creates the product list and the subscription holder, which the adapter and both
     * request methods need before they run.
     */
    private void initViews(View view){
        mToolbar = view.findViewById(R.id.toolbar);
        searchTxt = view.findViewById(R.id.search_txt);
        mSearchView = view.findViewById(R.id.searchView);
        mRecyclerView = view.findViewById(R.id.search_recylcer);
        mProductList = new ArrayList<>();
        mSubscription = new CompositeSubscription();
    }

    /**
     * The whole setup sits in one try, so a failed lookup only logs and leaves the search view
     * with its default look.
     */
    private void setSearchView(){
        try {
            // These ids come from the appcompat SearchView's own layout, so the lookups depend on
            // that library layout.
            EditText searchEditText = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            ImageView closeIcon = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
            closeIcon.setImageResource(R.drawable.clear);
            // Closing shows the label again and shrinks the search view to wrap its content;
            // returning false lets SearchView run its usual close handling.
            mSearchView.setOnCloseListener(() -> {
                try {
                    searchTxt.setVisibility(View.VISIBLE);
                    mSearchView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            });

            searchEditText.setHintTextColor(getResources().getColor(R.color.gray2));
            // Opening the search hides the label and stretches the search view to fill the
            // toolbar.
            mSearchView.setOnSearchClickListener((view) -> {
                try {
                    searchTxt.setVisibility(View.GONE);
                    mSearchView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }catch (Exception e){
                    e.printStackTrace();
                }

            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Only a submitted query starts a request; typing does nothing, because
                    // onQueryTextChange just returns false.
                    searchProduct(s);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
            // Expands and focuses the field at once, so the screen opens ready for typing.
            mSearchView.setFocusable(true);
            mSearchView.setIconified(false);
            mSearchView.requestFocusFromTouch();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token; if no view has focus,
     * nothing happens.
     */
    public void closeKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void searchProduct(String query){
        try {
            // A banner or query reply still on its way would mix into these results.
            mSubscription.clear();
            mSubscription.add(
                    NetworkUtil.getRetrofit()
                            .searchProduct(query, 0, 10)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::handleResponseSearch, this::handleErrorSearch)

            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the grid contents with the search results; a reply with null items leaves whatever
     * the grid already shows.
     */
    private void handleResponseSearch(SearchItem searchItem){
        try {
            if (searchItem.getItems() != null) {
                mProductList.clear();
                mProductList.addAll(searchItem.getItems());
                mAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A failed search only logs and shows a toast; the current list stays on screen.
     */
    private void handleErrorSearch(Throwable t){
        t.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so that mBanner is set before onViewCreated calls searchBannerKeyWords.
        mBanner = (Banner) getArguments().getSerializable(BANNER_PARAM);
        View view = inflater.inflate(R.layout.fragment_banner_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            initViews(view);
            setSearchView();
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation arrow pops this fragment off the activity's back stack at once.
            mToolbar.setNavigationOnClickListener(v -> ((MainActivity) getActivity()).getSupportFragmentManager().popBackStackImmediate());
            // The adapter is built after initViews because it wraps mProductList; the banner
            // request comes last, so the adapter exists when its reply arrives.
            mAdapter = new SearchAdapter(getContext(), mProductList, getFragmentManager());
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));
            mRecyclerView.setAdapter(mAdapter);
            searchBannerKeyWords();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void searchBannerKeyWords(){
        try {
            // The banner's keyword collection is copied into an array for the request.
            String[] keyWords = mBanner.getKeyWords().toArray(new String[mBanner.getKeyWords().size()]);
            mSubscription.add(
                    NetworkUtil.getRetrofit()
                            .searchByBannerKeys(keyWords)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::handleResponseBanner, this::handleErrorBanner)

            );
            // Hides the keyboard that the field, expanded and focused in setSearchView, may have
            // raised.
            closeKeyboard();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends rather than replaces. A submitted search clears pending requests first, so this
     * reply cannot land on top of search results.
     */
    private void handleResponseBanner(SearchItem searchItem){
        try {
            if (searchItem.getItems() != null) {
                mProductList.addAll(searchItem.getItems());
                mAdapter.notifyDataSetChanged();
                mSearchView.clearFocus();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleErrorBanner(Throwable t){
        t.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing keeps reply handlers from running against a destroyed view.
        mSubscription.clear();
    }

    /**
     * Grid adapter over the fragment's product list; it only reads the list, and the fragment
     * changes it.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>{

        private Context mContext;
        private List<Item> mProductList;
        private FragmentManager mFragmentManager;

        public SearchAdapter(Context context, List<Item> productList, FragmentManager fragmentManager){
            mContext = context;
            mProductList = productList;
            mFragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_shop_2, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            try {
                final Item item = mProductList.get(i);
                viewHolder.price.setText(formatPrice(item.getPrice()));
                // The image path is relative to the base URL, and the image is resized to 200 by
                // 200 before display.
                Picasso.get().load(NetworkUtil.getBaseUrl() + item.getImg()).resize(200, 200).into(viewHolder.imageView);
                // Uses add rather than replace, so this fragment stays underneath the item screen,
                // and the back-stack entry lets Back return here.
                viewHolder.imageView.setOnClickListener(view -> {
                    ItemFragment fragment = ItemFragment.newInstance(item.getId());
                    mFragmentManager.beginTransaction().add(R.id.f_main_frame, fragment, "ItemFragment").addToBackStack(null).commit();
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * Groups thousands, then swaps commas for spaces: 12500 becomes "12,500" and then "12
         * 500". The sign and a space go in front, and the span shrinks those first two characters
         * to 70%. The grouping follows the default locale, so a separator other than a comma stays
         * as it is.
         */
        private SpannableString formatPrice(int sum){
            String nPrice = String.format("%,d", sum).replace(',', ' ');
            String tnPrice = "\u20B8" + " " + nPrice;
            SpannableString spannableString = new SpannableString(tnPrice);
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 2, 0);
            return spannableString;
        }


        @Override
        public int getItemCount() {
            return mProductList.size();
        }

        /**
         * Caches the image and price views of one row_shop_2 cell.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            public ImageView imageView;
            public TextView price;

            public ViewHolder(View v){
                super(v);
                imageView = v.findViewById(R.id.row_img);
                price = v.findViewById(R.id.row_price);
            }
        }

    }


}
