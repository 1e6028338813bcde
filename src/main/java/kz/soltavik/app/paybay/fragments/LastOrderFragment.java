/*
 * Shows one past order, passed in as a History plus a date string, as a list of its products in
 * alternating row layouts, and offers to repeat it through the basket that Paper stores under
 * "basket2". onCreateView reads the arguments, and onViewCreated then binds the views and adapter,
 * attaches the repeat button and shows the reformatted date. The repeat button opens a choice
 * dialog: one button merges this order's products into the saved basket, and the other opens a
 * confirmation that replaces the basket with exactly this order. Both paths save the whole list
 * back and refresh the activity's basket badge.
 */
package kz.soltavik.app.paybay.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.paperdb.Paper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.History;
import kz.soltavik.app.paybay.network.NetworkUtil;
import kz.soltavik.app.paybay.models.HistoryProduct;
import kz.soltavik.app.paybay.models.Order;

public class LastOrderFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String HISTORY_PARAM = "history";
    private static final String DATE_PARAM = "date";

    private TextView dateTxt;
    private RecyclerView orderRecycler;
    private OrderLastAdapter mAdapter;
    private List<HistoryProduct> mProducts;
    private String mDate;
    private Button repeatBtn;
    private Toolbar mToolbar;
    /**
     * The past order from the arguments; its product list feeds both the adapter and the repeat
     * actions.
     */
    History mHistory;
    private AlertDialog confirmDialog;
    /**
     * Kept as a field so the confirmation handler can close it after replacing the basket.
     */
    AlertDialog choiceDialog;

    public static LastOrderFragment newInstance(History history, String date) {
        Bundle args = new Bundle();
        args.putSerializable(HISTORY_PARAM, history);
        args.putString(DATE_PARAM, date);
        LastOrderFragment fragment = new LastOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /*
     *  Init views inside , using findViewById(...)
     */
    private void initViews(View view){
        dateTxt = view.findViewById(R.id.data_buy_txt);
        orderRecycler = view.findViewById(R.id.orders_recycler);
        repeatBtn = view.findViewById(R.id.repeat_btn);
        mToolbar = view.findViewById(R.id.toolbar);


        Paper.init(getContext());
       
        orderRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter shows the history's own list; mHistory must already be set by onCreateView
        // when this runs.
        mProducts = mHistory.getProductList();
        mAdapter = new OrderLastAdapter(getContext(), mProducts);
        orderRecycler.setAdapter(mAdapter);
    }

    /*
     *  Listener for the reorder button
     */
    private void setListeners(){

        repeatBtn.setOnClickListener(v ->{
            // Drops references from an earlier press; choiceDialog is assigned again below before
            // any of its buttons can be clicked.
            choiceDialog = null; confirmDialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Добавить?")
                    .setMessage("1. Очистить корзину и повторить этот заказ\n" +
                            "2. Добавить данный заказ к имеющимся в корзине")
                    .setPositiveButton("2. В корзину", (dialog, which) -> {
                        // The merge path starts from the saved basket, or an empty list when
                        // nothing is stored.
                        List<Order> basketList = Paper.book().read("basket2", new ArrayList<Order>());
                        // With a non-empty basket only products whose id is absent are added and
                        // existing entries keep their amounts; e.g. basket {A×2} plus order {A×1,
                        // B×3} gives {A×2, B×3}.
                        if (basketList.size() != 0){
                            for (int i = 0; i < mHistory.getProductList().size(); i++){
                                HistoryProduct p = mHistory.getProductList().get(i);
                                if (!isInBasket(p, basketList)){
                                    basketList.add(new Order(p.getId(), p.getAmount()));
                                }
                            }
                        }else {
                            for (int i = 0; i < mHistory.getProductList().size(); i++){
                                HistoryProduct p = mHistory.getProductList().get(i);
                                basketList.add(new Order(p.getId(), p.getAmount()));
                            }
                        }

                        // The whole list is written back under the same key ItemFragment uses, so
                        // the product screen and the badge see the change.
                        Paper.book().write("basket2", basketList);
                        ((MainActivity)getActivity()).setBadgeToBasket();
                        Toast.makeText(getContext(), "Добавлено!" , Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("1. Новый заказ", (dialog, which) -> {
                        // This path asks for confirmation before the basket is replaced.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                        builder1.setMessage("У вас в корзине есть товары, Вы желаете очистить корзину?")
                                .setPositiveButton("Да, продолжить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            // A fresh list means the stored basket is replaced
                                            // rather than merged: only this order's products and
                                            // amounts remain.
                                            List<Order> basketList = new ArrayList<>();
                                            for (int i = 0; i < mHistory.getProductList().size(); i++){
                                                HistoryProduct p = mHistory.getProductList().get(i);
                                                basketList.add(new Order(p.getId(), p.getAmount()));
                                            }

                                            Paper.book().write("basket2", basketList);

                                            Toast.makeText(getContext(), "Добавлено!" , Toast.LENGTH_SHORT).show();
                                            ((MainActivity)getActivity()).setBadgeToBasket();
                                            // Closes the first choice dialog too. choiceDialog is
                                            // set when that dialog is built, so it is non-null by
                                            // the time this confirmation can be clicked.
                                            choiceDialog.cancel();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton("Отмена", (dialog1, which1) -> {
                                    // Cancelling closes both the confirmation and the first choice
                                    // dialog, reached through the outer lambda's dialog.
                                    dialog1.cancel();
                                    dialog.cancel();
                                })
                                .setCancelable(true);
                        confirmDialog = builder1.create();
                        confirmDialog.show();
                    })
                    .setCancelable(true);

            // Assigned before show so the confirmation handler can cancel it.
            choiceDialog = builder.create();
            choiceDialog.show();
        });
    }


    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try{
                List<Order> basketList = new ArrayList<>();
                for (int i = 0; i < mHistory.getProductList().size(); i++){
                    HistoryProduct p = mHistory.getProductList().get(i);
                    basketList.add(new Order(p.getId(), p.getAmount()));
                }

                Paper.book().write("basket2", basketList);

                Toast.makeText(getContext(), "Добавлено!" , Toast.LENGTH_SHORT).show();
                choiceDialog.cancel();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /*
     *    Check if the product is in the basket
     */
    private boolean isInBasket(HistoryProduct p, List<Order> orderList){
        // An Order's product id is compared with the id of the product object returned by
        // HistoryProduct.getId(); the first match stops the loop, and an empty list gives false.
        for (Order o : orderList){
            if (o.getProduct().getId().equals(p.getId().getId())){
                return true;
            }
        }
        return false;
    }

    /**
     *  Format date
     */
    public String parseDateTime(String str) throws ParseException {
        // parse(String) reads from the start and ignores trailing text such as fractional seconds;
        // the output keeps only day.month.year.
        SimpleDateFormat inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outSDF = new SimpleDateFormat("dd.MM.yyyy");
        // Stays null when parsing fails because the exception is caught here, so the caller then
        // shows null text.
        String time = null;
        try {
            time = outSDF.format(inSDF.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here because onViewCreated calls initViews next, which needs mHistory.
        mHistory = (History) getArguments().getSerializable(HISTORY_PARAM);
        mDate = getArguments().getString(DATE_PARAM);
        return inflater.inflate(R.layout.fragment_last_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run before setListeners, which attaches to the repeatBtn found there.
        initViews(view);
        setListeners();
        try {
            dateTxt.setText(parseDateTime(mDate));

            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The back arrow hands off to the activity's own back handling.
            mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public class OrderLastAdapter extends RecyclerView.Adapter<OrderLastAdapter.ViewHolder>{
        private List<HistoryProduct> mProductsList;
        private Context mContext;
        /**
         * The two values getItemViewType can return; onCreateViewHolder picks a layout by them.
         */
        public static final int EVEN_ROW = 0;
        public static final int ODD_ROW = 2;

        public OrderLastAdapter(Context mContext, List<HistoryProduct> mProductsList) {
            this.mContext = mContext;
            this.mProductsList = mProductsList;
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions give type 0 and odd positions give type 2, so rows alternate between
            // the two layouts. These values must stay equal to EVEN_ROW and ODD_ROW.
            return (position % 2) * 2;
        }

        @NonNull
        @Override
        public OrderLastAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates row_order and type 2 inflates row_order_1; any other value throws.
            if (viewType == EVEN_ROW) {
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_order, parent, false));
            } else if (viewType == ODD_ROW){
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_order_1, parent, false));
            } else {
                throw new RuntimeException("The type has to be ONE or TWO");
            }
        }

        @Override
        public void onBindViewHolder(@NonNull OrderLastAdapter.ViewHolder holder, int pos) {
            try{
                HistoryProduct item = mProductsList.get(pos);

                // HistoryProduct.getId() returns the product object, which supplies the name and
                // the image path.
                holder.rowName.setText(item.getId().getName());
                // The image is requested at 200×200 from the base URL plus the relative path.
                Picasso.get().load(NetworkUtil.getBaseUrl() + item.getId().getImg()).resize(200, 200).into(holder.rowImg);
                holder.rowCnt.setText("Кол-во: " + item.getAmount() + " шт." );
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per product in the history list.
            return mProductsList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView rowName, rowVolume, rowCnt;
            private ImageView rowImg;
            public ViewHolder(View itemView) {
                super(itemView);
                rowName = itemView.findViewById(R.id.row_name);
                rowVolume = itemView.findViewById(R.id.row_volume);
                rowCnt = itemView.findViewById(R.id.row_quantity);
                rowImg = itemView.findViewById(R.id.row_img);
            }
        }

    }
}
