/*
 * Shows a horizontal strip of category tabs kept in step with a ViewPager whose page 0 is a banner
 * and whose page k (k ≥ 1) belongs to category k − 1, plus a toolbar search box. onViewCreated
 * finds the views, wires the search box and starts the category request. onResume builds the tab
 * adapter and layout manager, which the category and paging handlers then use. When categories
 * arrive, they are appended to the shared mTabs list, the pager adapter is built over it and the
 * starting page is applied. Network subscriptions are collected in mSubscription and cleared when
 * the view is destroyed.
 */
package kz.soltavik.app.paybay.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.CustomViewPager;
import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.ViewPagerCardFragment;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.adapters.RecyclerViewHorizontalAdapter;
import kz.soltavik.app.paybay.models.Category;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.models.SearchItem;
import kz.soltavik.app.paybay.network.NetworkUtil;
import kz.soltavik.app.paybay.network.ScrollingLinearLayoutManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ProductsFragment extends Fragment {
    private RecyclerView tabsRecycler;
    private CustomViewPager pager;
    private List<Category> mTabs;
    private Toolbar mToolbar;
    private TextView searchTxt;
    private RecyclerViewHorizontalAdapter tabsAdapter;
    private static final String POSITION_PARAM = "position";
    /**
     * Starting pager page taken from the arguments in onCreateView; setBannerPage and setPosition
     * overwrite it later.
     */
    private int pos = -1;
    /**
     * Page selected last time, which onPageSelected compares with the new page to choose where to
     * scroll the tab strip.
     */
    private int lastPos = -1;
    private MyPagerAdapter adapter;
    private SearchView mSearchView;
    private String mQuery;
    private ScrollingLinearLayoutManager mManager;
    /**
     * Holds every network subscription so onDestroyView can drop results that arrive after the
     * view is gone.
     */
    private CompositeSubscription mSubscription;

    /**
     * The position is a pager page index: 0 is the banner and 1 is the first category.
     */
    public static ProductsFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(POSITION_PARAM, position);
        ProductsFragment fragment = new ProductsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before setSearchView and getCategories, which use these views and mSubscription.
     * mTabs starts empty and is filled only by handleResponseCateg.
     */
    private void initViews(View v) {
        tabsRecycler = v.findViewById(R.id.tabs);
        pager = v.findViewById(R.id.pager);
        mToolbar = v.findViewById(R.id.toolbar);
        searchTxt = v.findViewById(R.id.search_txt);
        mSearchView = v.findViewById(R.id.searchView);
        mSubscription = new CompositeSubscription();

        Paper.init(getContext());
        mTabs = new ArrayList<>();
    }

    /**
     * Toggles between two states: collapsed, with the searchTxt label shown and the search view
     * wrapping its content, and expanded, with the label hidden and the search view filling the
     * toolbar. Failures are caught here, so onViewCreated still goes on to request categories.
     */
    private void setSearchView() {
        try {
            EditText mText = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            ImageView closeIcon = mSearchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
            closeIcon.setImageResource(R.drawable.clear);
            mSearchView.setOnCloseListener(() -> {
                searchTxt.setVisibility(View.VISIBLE);
                mSearchView.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Returning false lets the SearchView carry out its own collapse after the label
                // is restored.
                return false;
            });
            searchTxt.setOnClickListener(view -> mSearchView.setIconified(false));

            mText.setHintTextColor(getResources().getColor(R.color.gray2));
            mSearchView.setOnSearchClickListener(view -> {
                searchTxt.setVisibility(View.GONE);
                mSearchView.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // The query is kept because handleResponseSearch passes it to SearchFragment.
                    mQuery = s;
                    searchProduct(s);
                    // Returning false leaves the default submit action to the SearchView.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request runs on the io scheduler and its result is handled on the main thread. The 0 and
     * 9 are passed through unchanged.
     */
    private void searchProduct(String s) {
        try {
            mSubscription.add(NetworkUtil.getRetrofit().searchProduct(s, 0, 9)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseSearch, this::handleErrorSearch));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All tabs are cleared and no tab is re-activated, because the banner page has no tab. With
     * lastPos set to 0, onPageSelected scrolls the strip back to the start.
     */
    public void setBannerPage() {
        setFalseToOthers();
        tabsAdapter.notifyDataSetChanged();
        pos = 0;
        lastPos = 0;
        pager.setCurrentItem(0);
    }

    /**
     * Example: position 3 activates mTabs[3], scrolls the strip to index 2 so the tab before it
     * stays visible, and shows page 4. lastPos is set to 3 first, so onPageSelected(4) takes its
     * lastPos < i branch.
     */
    public void setPosition(int position) {
        setFalseToOthers();
        // position indexes mTabs, and the tab's page is one further, after the banner page.
        mTabs.get(position).setActive(true);
        tabsAdapter.notifyDataSetChanged();
        pos = position;
        lastPos = position;
        int myPos = position - 1;
        // mTabs.get(position) has already succeeded, so position lies in 0..size−1. This branch is
        // therefore taken only when position is 0.
        if (myPos < 0 || myPos >= mTabs.size())
            mManager.scrollToPosition(position);
        else
            mManager.scrollToPosition(myPos);
        pager.setCurrentItem(position + 1);
    }

    /**
     * Navigation happens whenever the item list is non-null, even when it is empty. SearchFragment
     * receives only the query, not these results.
     */
    private void handleResponseSearch(SearchItem s) {
        try {
            if (s.getItems() != null)
                ((MainActivity) getActivity()).pushFragments(MainActivity.TAB_HOME, SearchFragment.newInstance(mQuery), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorSearch(Throwable e) {
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    private void getCategories() {
        try {
            mSubscription.add(NetworkUtil.getRetrofit().getCategories()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseCateg, this::handleErrorCateg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pager adapter is created only after the categories are added, so its page count includes
     * them. The page listener is attached after setCurrentItem, so the starting page is not
     * reported to it. That is why the active tab and swipe direction for the first page are set
     * here by hand. Example: pos 3 shows page 3, activates mTabs[2] and scrolls the strip to index
     * 1.
     */
    private void handleResponseCateg(Response response) {
        try {
            if (response.getCategoryList() != null) {
                mTabs.addAll(response.getCategoryList());
                tabsAdapter.notifyDataSetChanged();
                adapter = new MyPagerAdapter(getChildFragmentManager());
                pager.setAdapter(adapter);
                pager.setCurrentItem(pos);
                setFalseToOthers();
                if (pos != 0) {
                    mTabs.get(pos - 1).setActive(true);
                    tabsRecycler.scrollToPosition(pos - 2);
                    // Page 1 allows swiping right only, the same rule onPageSelected applies.
                    if (pos == 1) pager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.right);
                }
                // Seeds the comparison that the first onPageSelected call makes.
                lastPos = pos;
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        if (lastPos == -1) {
                            if (i == 0) mManager.smoothScrollToPosition(tabsRecycler, null, 0);
                            else mManager.smoothScrollToPosition(tabsRecycler, null, i - 1);
                        } else if (lastPos == i || lastPos == 0) {
                            if (i == 0) mManager.smoothScrollToPosition(tabsRecycler, null, 0);
                            else mManager.smoothScrollToPosition(tabsRecycler, null, i - 1);
                        } else if (lastPos < i) {
                            mManager.smoothScrollToPosition(tabsRecycler, null, i);
                        } else {
                            if (i - 2 < 0)
                                mManager.smoothScrollToPosition(tabsRecycler, null, 0);
                            else
                                mManager.smoothScrollToPosition(tabsRecycler, null, i - 2);
                        }

                        lastPos = i;

                        // Afterwards at most one tab is active, and none when the banner page is
                        // showing.
                        setFalseToOthers();
                        if (i != 0)
                            mTabs.get(i - 1).setActive(true);
                        tabsAdapter.notifyDataSetChanged();
                        // Page 1 allows swiping right only and the last page, mTabs.size(),
                        // allows swiping left only; every other page allows both directions.
                        if (pager.getCurrentItem() == 1)
                            pager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.right);
                        else if (pager.getCurrentItem() == mTabs.size())
                            pager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.left);
                        else pager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.all);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorCateg(Throwable e) {
        try {
            e.printStackTrace();
            ((MainActivity) getActivity()).showToast(getResources().getString(R.string.network_error));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes pending requests but leaves the container usable. initViews creates
        // a new one anyway when the view is built again.
        mSubscription.clear();
    }

    /**
     * Callers follow this by activating at most one tab and notifying the adapter. Exceptions are
     * caught and printed.
     */
    private void setFalseToOthers() {
        try {
            for (int i = 0; i < mTabs.size(); i++) {
                mTabs.get(i).setActive(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs each time the view is created, so pos is reset to the argument page whenever the
        // view is rebuilt.
        pos = getArguments().getInt(POSITION_PARAM);
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Views are found first because the toolbar, search and category steps all use them.
            initViews(view);
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            setSearchView();
            getCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The adapter and layout manager are rebuilt on every resume over the same mTabs list,
            // replacing the ones the handlers used before.
            tabsAdapter = new RecyclerViewHorizontalAdapter(getContext(), mTabs, pager, this);
            mManager = new ScrollingLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            tabsRecycler.setLayoutManager(mManager);
            tabsRecycler.setAdapter(tabsAdapter);
            // A search box left expanded is emptied and collapsed when the fragment resumes.
            if (!mSearchView.isIconified()) {
                mSearchView.setQuery("", false);
                mSearchView.setIconified(true);
                mSearchView.clearFocus();
                mSearchView.setFocusable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As an inner class it reads mTabs directly, so its page count follows the list's current
     * size.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The extra page is the banner. Example: 5 categories give 6 pages, and the last one,
            // index 5, equals mTabs.size(); onPageSelected restricts that page to swiping left.
            return mTabs.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the banner; category pages follow it.
            if (position==0) {
                return new BannerFragment();
            }
            // The page index is passed unchanged, together with the id of the category one
            // position earlier in mTabs.
            return ViewPagerCardFragment.newInstance(position, mTabs.get(position - 1).getId());
        }
    }
}
