/*
 * Shows the user's order history as a list that loads pages of ten as the user scrolls, sorted by
 * date or by sum. Requests carry a token read from Paper storage. getHistory fetches a page, and
 * handleResponseHistory appends it to the shared mHistoryList. The first reply after a reset
 * builds the adapter through setRecycler, and later replies only notify it. The sort headers clear
 * the list, show the progress bar and start again at offset 0 with a new sort. onPause can keep
 * the list in a static bundle, which initViews restores instead of fetching.
 */
package kz.soltavik.app.paybay.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.paperdb.Paper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.History;
import kz.soltavik.app.paybay.models.HistoryProduct;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HistoryFragment extends Fragment{

    /**
     * Bundle key under which onPause stores the history list and initViews reads it back.
     */
    private final String KEY_HISTORY_LIST = "recycler_position";
    private RecyclerView orderRecycler;
    private HistoryAdapter mAdapter;
    private List<History> mHistoryList;
    private CompositeSubscription mSubscription;
    private String token;
    /**
     * True until a first page arrives after a reset; it decides whether a reply builds the adapter
     * or only notifies it.
     */
    private boolean isFirstLoad = true;
    /**
     * Item count at which the last next-page request was sent, so the same count never triggers a
     * second request.
     */
    private int lastOffset;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    private ProgressBar mProgressBar;
    /**
     * Static, so a list saved by one fragment instance is seen by the next instance that initViews
     * runs in.
     */
    private static Bundle mBundleRecyclerViewState;
    /**
     * -1 means no position; otherwise setRecycler scrolls there, and onPause may save the list.
     */
    private int pressedPosition = -1;
    private Toolbar mToolbar;
    private boolean canSave = false;
    private LinearLayout sortSumm, sortDate;
    /**
     * Remember which direction the last click on each header chose; a click on one header resets
     * the other's flag.
     */
    private boolean isSummClicked = false, isDateClicked = false;
    private ImageView bydateImg, bysummImg;
    /**
     * Sort sent with every page; the minus-prefixed forms go with the down-arrow icon, and the
     * default is "-dateOf".
     */
    private String sortParam = "-dateOf";


    private void initViews(View view){
        try {
            orderRecycler = view.findViewById(R.id.orders_recycler);
            sortSumm = view.findViewById(R.id.sort_by_summ);
            sortDate = view.findViewById(R.id.sort_by_date);
            mToolbar = view.findViewById(R.id.toolbar);
            mProgressBar = view.findViewById(R.id.history_progress);
            bydateImg = view.findViewById(R.id.by_date_img);
            bysummImg = view.findViewById(R.id.by_summ_img);
            mSubscription = new CompositeSubscription();
            // Paper must be initialised before the token can be read.
            Paper.init(getContext());
            token = Paper.book().read("token");

            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);

            canSave = false;

            // Restoring shows the saved list at once, without a request, and skips the progress
            // bar.
            if (mBundleRecyclerViewState != null) {
                mHistoryList = mBundleRecyclerViewState.getParcelableArrayList(KEY_HISTORY_LIST);
                setRecycler(mHistoryList);
                orderRecycler.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                // Otherwise starts from an empty list and asks for the first ten rows in the
                // default sort.
                mHistoryList = new ArrayList<>();
                isFirstLoad = true;
                sortParam = "-dateOf";
                getHistory(0, 10, sortParam);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setListeners(){
        try {
            // First click: flag false, so the sort is "summ" with an up arrow and the flag becomes
            // true. Second click: "-summ" with a down arrow and the flag becomes false. Either way
            // the date arrow points down and its flag is reset.
            sortSumm.setOnClickListener(v -> {
                mHistoryList.clear();
                sortDate.setClickable(false);
                sortSumm.setClickable(false);
                nowLoading();
                // Later pages continue the order of the first page.
                sortParam = isSummClicked ? "-summ" : "summ";
                isFirstLoad = true;
                bydateImg.setImageResource(R.drawable.arrow_down);
                bysummImg.setImageResource(R.drawable.arrow_up);
                isDateClicked = false;
                bydateImg.setImageResource(R.drawable.arrow_down);
                if (isSummClicked) {
                    getHistory(0, 10, "-summ");
                    isDateClicked = false;
                    isSummClicked = false;
                    bysummImg.setImageResource(R.drawable.arrow_down);
                    bydateImg.setImageResource(R.drawable.arrow_down);
                } else {
                    getHistory(0, 10, sortParam);
                    isSummClicked = true;
                    isDateClicked = false;
                    bydateImg.setImageResource(R.drawable.arrow_down);
                    bysummImg.setImageResource(R.drawable.arrow_up);
                }
            });
            // Works like the sum header: "dateOf" with an up arrow on the first click, "-dateOf"
            // with a down arrow on the next, and the sum flag is reset each time.
            sortDate.setOnClickListener(v -> {
                mHistoryList.clear();
                sortDate.setClickable(false);
                sortSumm.setClickable(false);
                nowLoading();
                sortParam = isDateClicked ? "-dateOf" : "dateOf";
                isFirstLoad = true;
                bysummImg.setImageResource(R.drawable.arrow_up);
                isSummClicked = false;
                if (isDateClicked) {
                    getHistory(0, 10, "-dateOf");
                    bydateImg.setImageResource(R.drawable.arrow_down);
                    isDateClicked = false;
                    isSummClicked = false;
                    bysummImg.setImageResource(R.drawable.arrow_down);
                } else {
                    getHistory(0, 10, sortParam);
                    bydateImg.setImageResource(R.drawable.arrow_up);
                    isDateClicked = true;
                    isSummClicked = false;
                    bysummImg.setImageResource(R.drawable.arrow_down);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Disabling both headers stops a second sort from starting while a page loads; nowStopLoad
     * enables them again.
     */
    private void nowLoading(){
        mProgressBar.setVisibility(View.VISIBLE);
        orderRecycler.setVisibility(View.GONE);
        sortSumm.setClickable(false);
        sortDate.setClickable(false);
    }

    /**
     * Builds a new layout manager and adapter over the given list, and resets lastOffset so paging
     * starts from the new list's size.
     */
    private void setRecycler(List<History> list){
        try {
            mHistoryList = list;
            lastOffset = 0;
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            orderRecycler.setLayoutManager(layoutManager);
            mAdapter = new HistoryAdapter(getContext(), mHistoryList, getActivity().getSupportFragmentManager());
            orderRecycler.setAdapter(mAdapter);

            // The listener of an earlier list is replaced, so one scroll loads one page.
            orderRecycler.clearOnScrollListeners();
            orderRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        // The end of the list is reached when first visible plus visible count
                        // covers the total: with a total of 10, a first visible of 6 and 4
                        // visible, 6 + 4 >= 10.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            // With lastOffset 0 and a total of 10, it asks for skip 10. Further
                            // scrolls at a total of 10 are ignored until a page changes the count,
                            // so an empty page ends paging.
                            if (lastOffset != totalItemCount){
                                lastOffset = totalItemCount;
                                getHistory(lastOffset, 10, sortParam);
                            }
                        }
                    }
                }
            });

            // Brings back the remembered row when a position was recorded.
            if (pressedPosition != -1) {
                orderRecycler.scrollToPosition(pressedPosition);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Empties the shared list on every resume and, unless a first page is already on its
        // way, loads the first page again in the current order.
        if (mHistoryList != null){
            mHistoryList.clear();
            if (!isFirstLoad) {
                isFirstLoad = true;
                nowLoading();
                getHistory(0, 10, sortParam);
            }
        }
    }

    /**
     * Keeps the list only when a row position is recorded and canSave is set; the cast holds
     * because the list is always an ArrayList from initViews or the bundle.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            mBundleRecyclerViewState = new Bundle();
            if (pressedPosition != -1 && canSave) {
                mBundleRecyclerViewState.putParcelableArrayList(KEY_HISTORY_LIST, (ArrayList<History>) mHistoryList);
            } else {
                // Clearing the static bundle makes the next initViews fetch a fresh first page.
                mBundleRecyclerViewState = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties a saved list still held by the static bundle.
        if (mBundleRecyclerViewState != null) {
            mBundleRecyclerViewState.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing keeps reply handlers from running against a destroyed view.
        mSubscription.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListeners();
    }

    /**
     * Asks for limit rows after skip rows in the given sort, sending the stored token; the reply
     * is handled on the main thread.
     */
    private void getHistory(int skip, int limit, String sort){
        try {
            // A first page drops the pages of an earlier list that are still on their way.
            if (skip == 0) mSubscription.clear();
            mSubscription.add(
                    NetworkUtil.getRetrofit(token)
                            .getHistory(skip, limit, sort)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::handleResponseHistory, this::handleErrorHistory)

            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleResponseHistory(Response response){
        try {
            // A null history list adds no rows.
            if (response.getHistories() != null) {
                mHistoryList.addAll(response.getHistories());
                // The first reply after a reset builds the adapter; later pages only notify the
                // adapter, which already wraps the same list.
                if (isFirstLoad) {
                    setRecycler(mHistoryList);
                    isFirstLoad = false;
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Runs even when the list is null, so the progress bar never stays up after a reply.
            nowStopLoad();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On failure, loading stops and a toast appears; rows already loaded stay.
     */
    private void handleErrorHistory(Throwable t){
        try {
            nowStopLoad();
            t.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress bar, shows the list and enables both sort headers again.
     */
    private void nowStopLoad(){
        sortDate.setClickable(true);
        sortSumm.setClickable(true);
        mProgressBar.setVisibility(View.GONE);
        orderRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * List adapter over the fragment's history list; the fragment appends pages to it, and this
     * adapter only reads it.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder>{

        private Context mContext;
        private List<History> mOrderList;
        private FragmentManager mFragmentManager;

        public HistoryAdapter(Context context, List<History> orderList, FragmentManager fragmentManager){
            mContext = context;
            mOrderList = orderList;
            mFragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_order_2, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            try {
                History order = mOrderList.get(i);
                try {
                    // A date that cannot be parsed leaves a null date text, since parseDateTime
                    // catches the error itself.
                    viewHolder.rowDate.setText(parseDateTime(order.getDateOf()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The sum is cast to int before formatting, as formatPrice takes an int.
                viewHolder.rowSumm.setText(formatPrice((int) order.getSumm()));
                // Picks one of two fixed labels by isDeliver().
                if (order.isDeliver()) {
                    viewHolder.rowTypeDel.setText("Доставка");
                } else {
                    viewHolder.rowTypeDel.setText("Самовывоз");
                }
                viewHolder.rowProducts.setText(productsString(order.getProductList()));
                // Opens the order's details inside the history tab through the activity.
                viewHolder.showMoreBtn.setOnClickListener(v -> {
                    ((MainActivity)getActivity()).pushFragments(MainActivity.TAB_HISTORY, LastOrderFragment.newInstance(order, order.getDateOf()), true);
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * Same format as the search grid: a grouped number with spaces, after a sign and a space
         * shrunk to 70%.
         */
        private SpannableString formatPrice(int sum){
            String nPrice = String.format("%,d", sum).replace(',', ' ');
            String tnPrice = "\u20B8" + " " + nPrice;
            SpannableString spannableString = new SpannableString(tnPrice);
            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, 2, 0);
            return spannableString;
        }
        /**
         * Joins product names with ", " and no trailing separator: three items give "A, B, C", and
         * an empty list gives "".
         */
        private String productsString(List<HistoryProduct> historyProductList){
            String strL = "";
            for (int i = 0; i < historyProductList.size(); i++){
                if (i != historyProductList.size() - 1){
                    strL += historyProductList.get(i).getId().getName() + ", ";
                }else {
                    strL += historyProductList.get(i).getId().getName();
                }
            }
            return strL;
        }


        /**
         * Reads year-month-day, a literal T and then time, and writes day.month.year. Text after
         * the seconds is ignored, and an unparseable input returns null instead of throwing.
         */
        public String parseDateTime(String dateTime) throws ParseException{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");

            String returnValue = null;
            try {
                Date date = sdf.parse(dateTime);
                returnValue = sdf2.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return returnValue;
        }

        @Override
        public int getItemCount() {
            return mOrderList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView rowDate, rowSumm, rowTypeDel, rowProducts;
            public Button showMoreBtn;

            public ViewHolder(View v){
                super(v);
                showMoreBtn = v.findViewById(R.id.show_more_btn);
                rowDate = v.findViewById(R.id.row_date);
                rowSumm = v.findViewById(R.id.row_summ);
                rowTypeDel = v.findViewById(R.id.row_delivery_type);
                rowProducts = v.findViewById(R.id.row_list);
            }
        }

    }



}
