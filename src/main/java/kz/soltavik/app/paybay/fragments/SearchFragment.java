/*
 * Shows a three-column grid of products that match a text query and loads further pages as the
 * user scrolls. The query comes in through the fragment arguments and is submitted through the
 * SearchView once the view exists. Each submit resets the paging state, drops pending requests and
 * asks for the first 15 rows. Later pages are requested by the RecyclerView scroll listener.
 * Responses arrive on the main thread and are appended to one shared list, which the adapter reads
 * directly. Every request is held in one CompositeSubscription, which is cleared on a new submit
 * and when the view is destroyed.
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
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Item;
import kz.soltavik.app.paybay.models.SearchItem;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SearchFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the query that onCreateView reads back.
     */
    private static final String QUERY_PARAM = "query";

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private SearchAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView searchTxt;

    private CompositeSubscription mSubscription;
    private String query;
    /**
     * The same list object is held by the adapter, so appending to it and notifying the adapter is
     * enough to show new rows.
     */
    private List<Item> mProductList;
    private SearchView mSearchView;

    /**
     * True until the first response of the current search has arrived; that response builds a
     * fresh adapter, and later ones only notify it.
     */
    private boolean isFirstLoad = true;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    /**
     * Offset of the last page requested, equal to the list size at that moment; the scroll
     * listener uses it so that one list size triggers one request.
     */
    private int lastOffset;

    public SearchFragment() {
    }


    /**
     * The fragment must be built through this factory, because onCreateView reads the query from
     * the arguments without a null check.
     */
    public static SearchFragment newInstance(String param) {
        Bundle args = new Bundle();
        args.putString(QUERY_PARAM, param);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        mToolbar = view.findViewById(R.id.toolbar);
        searchTxt = view.findViewById(R.id.search_txt);
        mSearchView = view.findViewById(R.id.searchView);
        mRecyclerView = view.findViewById(R.id.search_recylcer);
        mProgressBar = view.findViewById(R.id.progressBar);

        // The list and the subscription holder must exist before setSearchView runs, because its
        // immediate submit clears both of them.
        mProductList = new ArrayList<>();
        mSubscription = new CompositeSubscription();

        setRecycler(mProductList);
    }


    private void setSearchView() {
        try {

            // These ids are the SearchView's own internal views, which is how the hint color and
            // the close icon get changed.
            EditText searchText = mSearchView.findViewById(R.id.search_src_text);
            ((ImageView) mSearchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.clear);
            // Closing the search shows the label again and shrinks the SearchView back to its
            // content width; returning false leaves the SearchView's own close handling in place.
            mSearchView.setOnCloseListener(() -> {
                try {
                    searchTxt.setVisibility(View.VISIBLE);
                    mSearchView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT));
                }catch (Exception e){}
                return false;
            });
            searchText.setHintTextColor(getResources().getColor(R.color.gray2));
            // Opening the search hides the label and stretches the SearchView across the toolbar.
            mSearchView.setOnSearchClickListener(v -> {
                try {
                    searchTxt.setVisibility(View.GONE);
                    mSearchView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT));
                }catch (Exception e){}
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    isFirstLoad = true;
                    // Further pages are loaded for the submitted text, starting over
                    query = newText;
                    lastOffset = 0;
                    // Old results and requests still on their way are dropped before the request,
                    // so a new search never shows rows from the previous query.
                    mSubscription.clear();
                    mProductList.clear();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                    searchProduct(newText, 0, 15);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            // Submitting the stored query runs onQueryTextSubmit above, which starts the first
            // page; the listener has to be registered before this line for that to happen.
            mSearchView.setQuery(query, true);
            mSearchView.setFocusable(true);
            // Expanding the view makes the query visible in the text field rather than behind the
            // search icon.
            mSearchView.setIconified(false);
            mSearchView.requestFocusFromTouch();
        } catch (Exception e) {
        }
    }

    public void closeKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * The request runs on the IO scheduler and its result or error is delivered on the main
     * thread. It is added to mSubscription so that a new submit or onDestroyView can unsubscribe
     * from it.
     */
    private void searchProduct(String newText, int offset, int limit) {
        try {
            mSubscription.add(NetworkUtil.getRetrofit().searchProduct(newText, offset, limit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseSearch, this::handleErrorSearch));
            closeKeyboard();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rows are appended, not replaced, so each page extends the grid. A response with null items
     * leaves the list, the progress bar and the grid as they are.
     */
    private void handleResponseSearch(SearchItem response) {
        try {
            if (response.getItems() != null) {
                mProductList.addAll(response.getItems());
                if (isFirstLoad) {
                    setRecycler(mProductList);
                    isFirstLoad = false;
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                // Clearing focus after results arrive stops the SearchView from reopening the
                // keyboard over the grid.
                mSearchView.clearFocus();
                mProgressBar.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a new grid adapter over the given list and attaches a new paging listener. It runs
     * once from initViews with the empty list and again on the first response of each search.
     */
    private void setRecycler(List<Item> mProductList) {
        try {
            this.mProductList = mProductList;
            // The grid has three columns. It is typed as LinearLayoutManager, its superclass, so
            // that the listener can call findFirstVisibleItemPosition.
            LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, LinearLayoutManager.VERTICAL, false);
            mAdapter = new SearchAdapter(getContext(), this.mProductList, getFragmentManager());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mAdapter);

            // The listener of an earlier search is replaced, so only this layout manager pages.
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls can ask for another page.
                    if (dy > 0) {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();

                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        // The next page is requested once the last row is on screen. For example,
                        // with 15 rows, the first visible at 9 and 6 visible, 6 + 9 >= 15 and
                        // lastOffset 0 differs from 15, so lastOffset becomes 15 and rows 15 to 29
                        // are requested. Further scrolling at 15 rows asks for nothing more.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && lastOffset != totalItemCount) {
                            lastOffset = totalItemCount;
                            searchProduct(query, lastOffset, 15);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void handleErrorSearch(Throwable error) {
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here stops responses from reaching views that no longer exist.
        mSubscription.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        query = getArguments().getString(QUERY_PARAM);
        return inflater.inflate(R.layout.fragment_search, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // initViews must come first, because setSearchView uses the views and lists it
            // creates. The casts below require the host activity to be MainActivity, and any
            // failure is swallowed by the catch.
            initViews(view);
            setSearchView();
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationOnClickListener(v -> {
                ((MainActivity) getActivity()).getSupportFragmentManager().popBackStackImmediate();
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Inner class, so it can use the fragment's formatting and resources. It binds one price and
     * one image per cell and opens an item screen when the image is tapped.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
        private Context mContext;
        private List<Item> mProductList;
        private FragmentManager mFragmentManager;

        public SearchAdapter(Context mContext, List<Item> mProductList, FragmentManager fragmentManager) {
            this.mContext = mContext;
            this.mProductList = mProductList;
            this.mFragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_shop_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {
                Item item = mProductList.get(position);
                holder.price.setText(formatPrice(item.getPrice()));
                Picasso.get()
                        .load(NetworkUtil.getBaseUrl() + item.getImg())
                        .resize(200,200)
                        .into(holder.imageView);

                holder.imageView.setOnClickListener(view -> {
                    // The item screen is added on top of the search screen in the main frame with
                    // a back stack entry, so going back returns to the search results.
                    ItemFragment fragment = ItemFragment.newInstance(item.getId());
                    mFragmentManager.beginTransaction()
                            .add(R.id.f_main_frame, fragment, "ItemFragment")
                            .addToBackStack(null)
                            .commit();
                });
            }catch (Exception ignored){}
        }

        private SpannableString formatPrice(int price) {
            // For example, 1234567 with a default locale that groups with commas formats as
            // "1,234,567", which becomes "1 234 567" and then "₸ 1 234 567".
            String new_price = "₸ " + String.format("%,d", price).replace(',', ' ');
            SpannableString content = new SpannableString(new_price);
            // Characters 0 to 2 are the currency sign and its space, drawn at 70% of the text
            // size.
            content.setSpan(new RelativeSizeSpan(0.7f), 0, 2, 0);
            return content;
        }

        @Override
        public int getItemCount() {
            return mProductList.size();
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
