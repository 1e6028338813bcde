/*
 * Runs the basket checkout screen. It shows the basket total passed in the arguments and lets the
 * user pick pickup or delivery, cash or card, a delivery time, an address and a card, then sends
 * the order. initViews either restores a saved Safe snapshot from Paper or sets defaults, and
 * setListeners wires the radio buttons and dialogs. Three requests then fill the card, shop and
 * user address lists that the inner adapters display. The adapters write the user's choices back
 * into the fragment fields addressId, cardId and delivPrice, and checkAndPay reads those fields to
 * pick one of four payOrder variants. Each payment writes the choices under BASKETSTS first, and
 * onDestroy removes that snapshot unless the server reported missing products.
 */
package kz.soltavik.app.paybay.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Address;
import kz.soltavik.app.paybay.models.Card;
import kz.soltavik.app.paybay.models.DeliverPrice;
import kz.soltavik.app.paybay.models.GoogleResponse;
import kz.soltavik.app.paybay.models.Order;
import kz.soltavik.app.paybay.models.OrderItem;
import kz.soltavik.app.paybay.models.PayResponse;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.models.Safe;
import kz.soltavik.app.paybay.network.GoogleUtil;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BasketFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the basket total string; onCreateView reads it
     * back into total before initViews displays it.
     */
    private static final String TOTAL_PARAM = "total";
    private CompositeSubscription mSubscription;
    private RadioButton cashRb, cardRb, selfRb, delivRb, numberRb;
    private Button addTime, setAnotherCard, setAnotherAddress, checkoutOrder;
    private String total;
    /**
     * typePay is 1 for cash and 2 for card, and typeDeliv is 1 for pickup and 2 for delivery.
     * checkAndPay maps the pair to a payOrder source: pickup and cash give 1, delivery and cash 2,
     * pickup and card 3, delivery and card 4.
     */
    private int typePay = 1, typeDeliv = 1;
    /**
     * Chosen delivery time in epoch milliseconds. The value 0 means no time is chosen, and
     * checkAndPay then refuses to pay.
     */
    private long time = 0;
    /**
     * Holds whichever dialog was opened last, because every dialog-opening listener overwrites it.
     * Adapter click handlers cancel whatever it holds at the moment of the click.
     */
    private AlertDialog mDialog;
    private TextView summTxt, totalTxt, summDelvTxt, addressTxt, timeTxt, cardTxt, titleAddrTxt;
    private Toolbar mToolbar;
    /**
     * User delivery addresses, appended by handleResponseAddresses and listed by AddressAdapter
     * type 1.
     */
    public List<Address> mAddressList;
    private List<Card> mCardList;
    private List<OrderItem> mBasketList;
    private LinearLayout numberCardlay, loadView;
    /**
     * Shop addresses, appended by handleResponseShops, listed by AddressAdapter type 2 and used as
     * distance endpoints for delivery pricing.
     */
    public List<Address> mShopList;
    private AddressAdapter mAddressAdapter;
    private CardAdapter mCardAdapter;
    private DeliverPrice mDeliverPrice;
    /**
     * An empty cardId or addressId means nothing has been chosen, and checkAndPay blocks payment.
     * token is read from Paper in initViews and passed to the authenticated requests.
     */
    private String cardId = "", addressId = "", token;
    private SimpleDateFormat dateFormat;
    /**
     * setCalendar stays null until the time picker is first moved, and the save button checks for
     * that. It is never reset, so later dialogs can save the last picked value.
     */
    private Calendar cal, setCalendar = null;
    private Date curTime;
    /**
     * Delivery cost in whole units. It is added to the basket total for display and sent with card
     * orders. While a per-km tariff is pending, it temporarily holds the rate.
     */
    private int delivPrice = 0;
    /**
     * Paper key for the Safe snapshot of the current checkout choices.
     */
    public static final String BASKETSTS = "BasketStatus";
    private String json;
    /**
     * Snapshot read in initViews. When it is non-null, handleResponseCards does not auto-select
     * the first card, so the restored card stays selected.
     */
    private Safe safe;
    /**
     * Fixed reference point that getDistance measures against when the delivery tariff is not
     * active.
     */
    private static final LatLng NURLY_TAU = new LatLng(43.2252358, 76.92191869999999);

    /**
     * total is kept as a string and later parsed with Integer.valueOf when a delivery price is
     * added. It must therefore hold plain digits such as "1500" for those parses to succeed.
     */
    public static BasketFragment newInstance(String total) {
        Bundle args = new Bundle();
        args.putString(TOTAL_PARAM, total);
        BasketFragment fragment = new BasketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the views, reads the token and basket from Paper, then restores the saved snapshot or
     * sets defaults. Any exception prints its stack trace and skips the remaining setup, which
     * leaves later fields unset.
     */
    private void initViews(View currentView) {

        try {
            Paper.init(getContext());
            mToolbar = currentView.findViewById(R.id.toolbar);
            summTxt = currentView.findViewById(R.id.overall_summ_txt);
            summDelvTxt = currentView.findViewById(R.id.delivery_summ_txt);
            totalTxt = currentView.findViewById(R.id.total_payment_txt);
            cashRb = currentView.findViewById(R.id.cash_rb);
            cardRb = currentView.findViewById(R.id.card_rb);
            addTime = currentView.findViewById(R.id.add_delivery_btn);
            numberCardlay = currentView.findViewById(R.id.card_number);
            numberRb = currentView.findViewById(R.id.card_number_rb);
            selfRb = currentView.findViewById(R.id.self_rb);
            delivRb = currentView.findViewById(R.id.deliv_rb);
            loadView = currentView.findViewById(R.id.loading_view);
            titleAddrTxt = currentView.findViewById(R.id.address_delivery_title);
            addressTxt = currentView.findViewById(R.id.address_delivery_txt);
            cardTxt = currentView.findViewById(R.id.card_number_edt);
            timeTxt = currentView.findViewById(R.id.time_delivery_txt);
            setAnotherCard = currentView.findViewById(R.id.add_card_btn);
            setAnotherAddress = currentView.findViewById(R.id.add_address_btn);
            checkoutOrder = currentView.findViewById(R.id.checkout_btn);
            // The lists are created here, before onViewCreated starts the requests, because the
            // response handlers call addAll on them.
            mCardList = new ArrayList<>();
            mAddressList = new ArrayList<>();
            mShopList = new ArrayList<>();

            // Must exist before getCards, getShops and getAddresses add to it. onViewCreated
            // guarantees this by calling initViews first.
            mSubscription = new CompositeSubscription();
            Paper.init(getContext());
            token = Paper.book().read("token");
            // The stored basket entries are reduced to product id and amount for the order
            // request. A missing basket makes fillBasketList stop with an empty mBasketList, which
            // checkout reports as an empty basket.
            fillBasketList(Paper.book().read("basket2"));
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The null default means no snapshot was saved, and the else branch then fills in the
            // defaults.
            safe = Paper.book().read(BASKETSTS, null);
            if (safe != null) {

                // restore the previously saved order state
                cardId = safe.getCardId();
                cardTxt.setText(safe.getCardStr());
                addressId = safe.getAddressId();
                delivPrice = safe.getDelivPrice();

                summTxt.setText(total);
                summDelvTxt.setText("" + delivPrice);
                // The shown total is the saved delivery price plus the basket total; for example,
                // 300 and "1500" display 1800.
                totalTxt.setText("" + (delivPrice + Integer.valueOf(total)));
                addressTxt.setText(safe.getAddressStr());
                time = safe.getTime();
                // Reformats the saved timestamp. If formatting throws, getDateFromTimestamp resets
                // time to 0, so checkout asks for a time again.
                timeTxt.setText(getDateFromTimestamp(time));
                // Needed here as well as in the else branch, because the time picker listener
                // formats its preview with dateFormat.
                dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
                // The snapshot type is the payOrder source, so it maps back to the radio pair. Any
                // other value leaves typeDeliv and typePay at 1 and checks no radio button.
                switch (safe.getType()) {
                    case 1:
                        typeDeliv = 1;
                        typePay = 1;
                        cashRb.setChecked(true);
                        selfRb.setChecked(true);
                        break;
                    case 2:
                        typeDeliv = 2;
                        typePay = 1;
                        cashRb.setChecked(true);
                        delivRb.setChecked(true);
                        break;
                    case 3:
                        typeDeliv = 1;
                        typePay = 2;
                        selfRb.setChecked(true);
                        cardRb.setChecked(true);
                        break;
                    case 4:
                        typeDeliv = 2;
                        typePay = 2;
                        cardRb.setChecked(true);
                        delivRb.setChecked(true);
                        break;
                }
            } else {
                TimeZone timeZone = TimeZone.getTimeZone("GMT+06:00");
                // Changes the process-wide default zone to GMT+06:00. Every Calendar and
                // SimpleDateFormat created afterwards, including those in the time dialog, then
                // uses that offset.
                TimeZone.setDefault(timeZone);
                dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
                cal = Calendar.getInstance();
                // The default delivery time is three hours from now. For example, 14:10 becomes
                // 17:10 of the same day, and 22:30 becomes 01:30 of the next day.
                cal.add(Calendar.HOUR, 3);
                curTime = cal.getTime();
                timeTxt.setText(dateFormat.format(curTime));
                // Setting time here lets checkout pass its time check even if the user never opens
                // the time dialog.
                time = cal.getTimeInMillis();
                // No delivery price exists yet, so the sum and the grand total both show the
                // basket total.
                totalTxt.setText(total);
                summTxt.setText(total);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a timestamp as hours, minutes and date in GMT+06:00, also setting that zone as the
     * process default. On failure it returns an empty string and clears time.
     */
    private String getDateFromTimestamp(long stamp) {
        String date = "";
        try {
            TimeZone timeZone = TimeZone.getTimeZone("GMT+06:00");
            TimeZone.setDefault(timeZone);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
            date = sdf.format(new Date(stamp));

        } catch (Exception e) {
            e.printStackTrace();
            time = 0;
        }
        return date;
    }

    private void setListeners() {
        try {
            mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            selfRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // isPressed is true only for the button under the user's finger. When tapping
                // another button in the group unchecks this one, the listener still fires but is
                // skipped.
                if (selfRb.isPressed()) {
                    // Switching to pickup drops the chosen address and the delivery charge, so the
                    // displayed total falls back to the basket total.
                    typeDeliv = 1;
                    addressId = "";
                    delivPrice = 0;
                    summDelvTxt.setText("" + delivPrice);
                    totalTxt.setText("" + total);
                    titleAddrTxt.setText("Адрес магазина: ");
                    addressTxt.setText("");
                }
            });
            delivRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (delivRb.isPressed()) {
                    // Switching to delivery clears the address but leaves delivPrice and the
                    // displayed totals as they are, until a delivery address is picked in the
                    // address dialog.
                    typeDeliv = 2;
                    addressId = "";
                    titleAddrTxt.setText("Адрес доставки: ");
                    addressTxt.setText("");
                }
            });
            cashRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (cashRb.isPressed()) {
                    typePay = 1;
                    // With cash payment, the card row and the change-card button are hidden.
                    numberCardlay.setVisibility(View.GONE);
                    setAnotherCard.setVisibility(View.GONE);
                }
            });
            cardRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (cardRb.isPressed()) {
                    typePay = 2;
                    numberCardlay.setVisibility(View.VISIBLE);
                    setAnotherCard.setVisibility(View.VISIBLE);
                }
            });
            addTime.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View mView = getLayoutInflater().inflate(R.layout.dialog_set_time, null);
                Button save = mView.findViewById(R.id.dialog_save);
                TextView dateTxt = mView.findViewById(R.id.dialog_datewithtime);
                TimePicker timePicker = mView.findViewById(R.id.dialog_timepicker);

                timePicker.setIs24HourView(true);
                // Narrows the minute spinner to quarter hours before the change listener is
                // attached.
                setTimePickerInterval(timePicker);

                // With the spinner limited to 0..3, the listener receives the spinner index as its
                // minute and maps it to 0, 15, 30 or 45.
                timePicker.setOnTimeChangedListener((timePicker1, hour, minute) -> {
                    cal = Calendar.getInstance();
                    curTime = cal.getTime();
                    // Built from today's date with the picked hour and quarter. The seconds are
                    // zeroed, but the milliseconds of the current moment remain.
                    setCalendar = Calendar.getInstance();
                    setCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    switch (minute) {
                        case 0:
                            setCalendar.set(Calendar.MINUTE, 0);
                            break;
                        case 1:
                            setCalendar.set(Calendar.MINUTE, 15);
                            break;
                        case 2:
                            setCalendar.set(Calendar.MINUTE, 30);
                            break;
                        case 3:
                            setCalendar.set(Calendar.MINUTE, 45);
                            break;
                    }
                    setCalendar.set(Calendar.SECOND, 0);

                    Date date = setCalendar.getTime();

                    // A time that is not after now moves to tomorrow. For example, at 18:20,
                    // picking 09:15 gives 09:15 of the next day, while 18:30 stays today.
                    if (curTime.compareTo(date) >= 0) {
                        setCalendar.add(Calendar.DATE, 1);
                    }
                    date = setCalendar.getTime();
                    dateTxt.setText(dateFormat.format(date));
                });

                save.setOnClickListener(v1 -> {
                    // setCalendar is only set by the change listener, so saving without ever
                    // moving the picker shows the choose-time toast instead.
                    if (setCalendar != null) {
                        time = setCalendar.getTimeInMillis();
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
                        SpannableString string = new SpannableString(sdf.format(setCalendar.getTime()));
                        // Underlining marks the time as one the user picked, unlike the plain
                        // default text set in initViews.
                        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
                        timeTxt.setText(string);
                        mDialog.cancel();
                    } else {
                        Toast.makeText(getContext(), "Выберите время", Toast.LENGTH_SHORT).show();
                    }
                });


                mDialog = builder.create();
                mDialog.setView(mView);
                mDialog.show();
            });

            // Pickup lists shop addresses with type 2 and hides the add button. Delivery lists the
            // user's addresses with type 1 and offers adding a new one.
            setAnotherAddress.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View mView = getLayoutInflater().inflate(R.layout.change_address_order, null);
                Button addAddress = mView.findViewById(R.id.add_address_btn);
                RecyclerView addressRecycler = mView.findViewById(R.id.addresses_order);

                if (typeDeliv == 1) {
                    mAddressAdapter = new AddressAdapter(getContext(), mShopList, 2);
                    addAddress.setVisibility(View.GONE);
                } else {
                    mAddressAdapter = new AddressAdapter(getContext(), mAddressList, 1);
                    addAddress.setVisibility(View.VISIBLE);
                }
                addressRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                addressRecycler.setAdapter(mAddressAdapter);

                mDialog = builder.create();
                mDialog.setView(mView);
                mDialog.show();
                // The listener is attached after show. It closes the dialog and pushes the
                // new-address screen onto the basket tab.
                addAddress.setOnClickListener(v1 -> {
                    mDialog.cancel();
                    ((MainActivity) getActivity()).pushFragments(MainActivity.TAB_BASKET, new SelectAdressFragment(), true);
                });

            });

            // Lists mCardList. A tap in CardAdapter sets cardId and the card text, then cancels
            // mDialog, which holds this dialog.
            setAnotherCard.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View mView = getLayoutInflater().inflate(R.layout.change_card_order, null);
                RecyclerView cardRecycler = mView.findViewById(R.id.cards_order);
                mCardAdapter = new CardAdapter(getContext(), mCardList);
                cardRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                cardRecycler.setAdapter(mCardAdapter);
                Button addAddress = mView.findViewById(R.id.add_card_btn);

                mDialog = builder.create();
                mDialog.setCancelable(true);
                mDialog.setView(mView);
                mDialog.show();
                addAddress.setOnClickListener(v1 -> {
                    mDialog.cancel();
                    ((MainActivity) getActivity()).pushFragments(MainActivity.TAB_BASKET, new NewCardFragment(), true);
                });
            });

            checkoutOrder.setOnClickListener(v -> {
                checkAndPay();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int globMinute = 0;

    /**
     * Reaches the TimePicker's internal minute NumberPicker through reflection and limits it to
     * four entries. If the lookup throws, the stack trace is printed and the picker keeps its
     * normal minutes.
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        try {
            // the minute spinner is only reachable through the internal resource id
            NumberPicker minutePicker = timePicker
                    .findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));

            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(3);
            List<String> displayedValues = new ArrayList<String>();
            // Produces the four labels 00, 15, 30 and 45. setDisplayedValues needs exactly
            // maxValue minus minValue plus one entries, here 4.
            for (int i = 0; i < 60; i += 15) {
                displayedValues.add(String.format("%02d", i));
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            globMinute = minutePicker.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-shows the card row and button when card payment is checked, so they match the radio
     * button when the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cardRb.isChecked()) {
            numberCardlay.setVisibility(View.VISIBLE);
            setAnotherCard.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each Order becomes one OrderItem holding the product id and amount. mBasketList is replaced
     * before the loop, so a failure partway keeps the items converted so far.
     */
    private void fillBasketList(List<Order> orders) {
        try {
            mBasketList = new ArrayList<>();
            for (Order order : orders) {
                mBasketList.add(new OrderItem(order.getProduct().getId(), order.getAmount()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be read before initViews, which displays total and parses it when a snapshot is
        // restored.
        total = getArguments().getString(TOTAL_PARAM);
        View view = inflater.inflate(R.layout.fragment_basket, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because setListeners uses the bound views and the requests
        // need token, mSubscription and the lists.
        initViews(view);
        setListeners();
        getCards();
        getShops();
        getAddresses();
    }

    /**
     * For each payment pair, checks address, then basket, then card (card payment only), then
     * time, and toasts the first thing missing. Pickup also needs addressId, which is set by
     * choosing a shop.
     */
    private void checkAndPay() {
        try {
            if (typeDeliv == 1 && typePay == 1) {
                if (!addressId.equals("")) {
                    if (mBasketList.size() != 0) {
                        if (time != 0)
                            payOrder(1);
                        else
                            Toast.makeText(getContext(), "Выберите время", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getContext(), "Корзина пуста", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), "Выберите адрес", Toast.LENGTH_SHORT).show();
            } else if (typeDeliv == 2 && typePay == 1) {
                if (!addressId.equals("")) {
                    if (mBasketList.size() != 0) {
                        if (time != 0)
                            payOrder(2);
                        else
                            Toast.makeText(getContext(), "Выберите время", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getContext(), "Корзина пуста", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), "Выберите адрес", Toast.LENGTH_SHORT).show();
            } else if (typeDeliv == 1 && typePay == 2) {
                if (!addressId.equals("")) {
                    if (mBasketList.size() != 0) {
                        if (!cardId.equals("")) {
                            if (time != 0)
                                payOrder(3);
                            else
                                Toast.makeText(getContext(), "Выберите время", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getContext(), "Выберите карту", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getContext(), "Корзина пуста", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), "Выберите адрес!", Toast.LENGTH_SHORT).show();
            } else if (typeDeliv == 2 && typePay == 2) {
                if (!addressId.equals("")) {
                    if (mBasketList.size() != 0) {
                        if (!cardId.equals("")) {
                            if (time != 0)
                                payOrder(4);
                            else
                                Toast.makeText(getContext(), "Выберите время", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getContext(), "Выберите карту", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getContext(), "Корзина пуста", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), "Выберите адрес!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the basket to JSON with Gson, writes a Safe snapshot, then calls one of four
     * endpoints. The two booleans follow card payment then delivery: false,false for 1 through
     * true,true for 4. The card variants also send cardId and delivPrice.
     */
    private void payOrder(int source) {
        try {
            json = new Gson().toJson(mBasketList);
            if (source == 1) {
                // The snapshot is written before the request, so the choices stay stored if no
                // response arrives. handleResponsePay deletes it on success.
                Paper.book().write(BASKETSTS, new Safe(source, delivPrice, addressId, addressTxt.getText().toString(), "", "", time, false, false));
                // subscribeOn io runs the request off the main thread, and observeOn main thread
                // lets the handlers update views.
                mSubscription.add(NetworkUtil.getRetrofit(token).payOrder1(addressId, time, false, false, json)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleResponsePay, this::handleErrorPay));
            } else if (source == 2) {
                Paper.book().write(BASKETSTS, new Safe(source, delivPrice, addressId, addressTxt.getText().toString(), "", "", time, false, true));
                mSubscription.add(NetworkUtil.getRetrofit(token).payOrder2(addressId, time, false, true, json)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleResponsePay, this::handleErrorPay));
            } else if (source == 3) {
                Paper.book().write(BASKETSTS, new Safe(source, delivPrice, addressId, addressTxt.getText().toString(), cardId, cardTxt.getText().toString(), time, true, false));
                mSubscription.add(NetworkUtil.getRetrofit(token).payOrder3(cardId, addressId, time, delivPrice, true, false, json)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleResponsePay, this::handleErrorPay));
            } else if (source == 4) {
                Paper.book().write(BASKETSTS, new Safe(source, delivPrice, addressId, addressTxt.getText().toString(), cardId, cardTxt.getText().toString(), time, true, true));
                mSubscription.add(NetworkUtil.getRetrofit(token).payOrder4(cardId, addressId, time, delivPrice, true, true, json)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::handleResponsePay, this::handleErrorPay));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cleared only when the server lists missing products. The snapshot then survives onDestroy,
     * and initViews restores it next time.
     */
    private boolean needDelete = true;

    /**
     * Handles two response shapes. With an order object, success needs product items and no error
     * message; without one, isSuccess decides. Success clears the basket and the snapshot and
     * navigates back. A failure with a message and a missing-products list shows those products. A
     * failure without a message clears the snapshot. Any other combination changes nothing.
     */
    private void handleResponsePay(PayResponse response) {
        try {
            if (response.getOrder() != null) {
                if (response.getOrder().getProductItems() != null && response.getErrMess() == null) {
                    Toast.makeText(getContext(), "Покупка прошла успешно!", Toast.LENGTH_SHORT).show();
                    Paper.book().delete("basket2");
                    Paper.book().delete(BASKETSTS);
                    ((MainActivity) getActivity()).setBadgeToBasket();
                    getActivity().onBackPressed();
                }
            } else {
                if (response.isSuccess()) {
                    Paper.book().delete("basket2");
                    ((MainActivity) getActivity()).setBadgeToBasket();
                    Paper.book().delete(BASKETSTS);
                    Toast.makeText(getContext(), "Успешно оплачено!", Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                } else {
                    if (response.getErrMess() != null) {
                        // Shows the names of the products the server could not supply. needDelete
                        // is then cleared so the checkout choices are kept.
                        if (response.getNoProducts() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            View mView = getLayoutInflater().inflate(R.layout.no_products_dialog, null);
                            RecyclerView mRecyclerView = mView.findViewById(R.id.no_products);
                            ProductsAdapter adapter = new ProductsAdapter(getContext(), response.getNoProducts());
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                            mRecyclerView.setAdapter(adapter);
                            Button okBtn = mView.findViewById(R.id.delete_btn);
                            AlertDialog dialog = builder.create();
                            dialog.setView(mView);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                            needDelete = false;
                        }
                    } else {
                        Paper.book().delete(BASKETSTS);
                        Toast.makeText(getContext(), "Не оплачено!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists plain strings, here the missing product names, one per row, reusing the address row
     * layout and its text view.
     */
    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {
        private Context mContext;
        private List<String> mList;

        public ProductsAdapter(Context context, List<String> list) {
            this.mContext = context;
            this.mList = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.row_card_address, viewGroup, false);
            return new ViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            viewHolder.mText.setText(mList.get(i));
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mText;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                mText = itemView.findViewById(R.id.row_address);
            }
        }
    }


    /**
     * Handles a network or parsing failure. The snapshot written in payOrder is kept, because only
     * onDestroy or a handled response deletes it.
     */
    private void handleErrorPay(Throwable error) {
        try {
            error.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Deletes the snapshot unless handleResponsePay cleared needDelete.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (needDelete) {
            Paper.book().delete(BASKETSTS);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear unsubscribes all pending requests, so no handler touches a destroyed view. Unlike
        // unsubscribe, it leaves the CompositeSubscription usable for new requests.
        mSubscription.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the user's cards with the stored token. The result goes to handleResponseCards on the
     * main thread.
     */
    private void getCards() {
        try {

            mSubscription.add(NetworkUtil.getRetrofit(token).getCards()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseCards, this::handleErrorCards));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a non-empty list has an effect. Cards are appended to mCardList, and without a snapshot
     * the first card becomes the default, shown masked with its last four digits.
     */
    private void handleResponseCards(Response response) {
        try {
            if (response.getCards() != null && response.getCards().size() != 0) {
                mCardList.addAll(response.getCards());
                if(safe == null) {
                    cardId = mCardList.get(0).getId();
                    cardTxt.setText("**** **** **** " + response.getCards().get(0).getCardLastFour());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorCards(Throwable error) {
        error.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }


    /**
     * Loads the user's saved addresses for the delivery address dialog.
     */
    private void getAddresses() {
        try {

            mSubscription.add(NetworkUtil.getRetrofit(token).getAdresses()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseAddresses, this::handleErrorAddresses));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null address list leaves mAddressList empty, so the delivery dialog then shows no rows.
     */
    private void handleResponseAddresses(Response response) {
        try {
            if (response.getUserAdresses() != null) {
                mAddressList.addAll(response.getUserAdresses());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorAddresses(Throwable error) {
        error.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }


    /**
     * Requests shop addresses without a token. The same response also carries the delivery tariff.
     */
    private void getShops() {
        try {

            mSubscription.add(NetworkUtil.getRetrofit().getShopAdresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleResponseShops, this::handleErrorShops));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shop addresses come in the same getUserAdresses field that the user address response uses.
     */
    private void handleResponseShops(Response response) {
        try {
            if (response.getUserAdresses() != null) {
                mShopList.addAll(response.getUserAdresses());
                // mDeliverPrice is only set when shops arrive. Choosing a delivery address before
                // that only shows the network error.
                mDeliverPrice = response.getDeliverPrice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorShops(Throwable error) {
        error.printStackTrace();
        Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Type 2 lists shops, and choosing one only sets the pickup address. Type 1 lists user
     * addresses, and choosing one also sets the delivery price, which depends on the tariff.
     */
    public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        private Context mContext;
        private List<Address> mList;
        private int type;

        public AddressAdapter(Context context, List<Address> list, int t) {
            this.mContext = context;
            this.mList = list;
            this.type = t;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.row_card_address, viewGroup, false);
            ViewHolder mHolder = new ViewHolder(mView);
            return mHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            Address address = mList.get(i);
            switch (type) {
                case 2:
                    // Binding a row also rewrites the fragment's address heading, so opening the
                    // dialog updates it before any choice is made.
                    titleAddrTxt.setText("Адрес магазина: ");
                    final String streetShop = address.getStreet() + " " + address.getHouseNum();
                    viewHolder.adressTxt.setText("Адрес магазина: " + streetShop);
                    viewHolder.adressTxt.setOnClickListener(v -> {
                        addressId = address.getId();
                        addressTxt.setText(streetShop);
                        mDialog.cancel();
                    });
                    break;
                case 1:
                    titleAddrTxt.setText("Адрес доставки: ");
                    final String street = address.getStreet() + " " + address.getHouseNum();
                    viewHolder.adressTxt.setText("Адрес доставки: " + street);
                    viewHolder.adressTxt.setOnClickListener(v -> {
                        // The tariff comes with the shop list; without it no price can be set.
                        if (mDeliverPrice == null) {
                            Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An active tariff charges a per-km rate times the driving distance from
                        // the shops. An inactive one charges a flat price and warns when the
                        // address is more than 1000 m from NURLY_TAU.
                        if (mDeliverPrice.getActive()) {
                            addressId = address.getId();
                            // delivPrice holds the per-km rate until handleResponseDistance
                            // multiplies it by the distance. The displayed delivery price is not
                            // updated here.
                            delivPrice = mDeliverPrice.getPriceForKm();
                            // With one shop, that shop is the origin and the address the
                            // destination. With several, the address is the origin and all shops,
                            // joined by getDests, are destinations. Either way the result has one
                            // row to scan.
                            if (mShopList.size() == 1) {
                                addressTxt.setText(street);
                                mDialog.cancel();
                                mSubscription.add(GoogleUtil.getRetrofit()
                                        .getDistance(mShopList.get(0).getCoordinates().getLat() + "," + mShopList.get(0).getCoordinates().getLng(), address.getCoordinates().getLat() + "," + address.getCoordinates().getLng())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(this::handleResponseDistance, this::handleErrorDistance));

                            } else {
                                addressTxt.setText(street);
                                mDialog.cancel();
                                mSubscription.add(GoogleUtil.getRetrofit()
                                        .getDistance(address.getCoordinates().getLat() + "," + address.getCoordinates().getLng(), getDests(mShopList))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(this::handleResponseDistance, this::handleErrorDistance));
                            }
                        } else {
                            // distanceTo gives the straight-line distance in metres, so 1000 means
                            // within one kilometre of the fixed point.
                            if (getDistance(Double.valueOf(address.getCoordinates().getLat()), Double.valueOf(address.getCoordinates().getLng())) <= 1000) {
                                addressId = address.getId();
                                mDialog.cancel();
                                addressTxt.setText(street);
                                delivPrice = mDeliverPrice.getPrice();
                                summDelvTxt.setText("" + delivPrice);
                                totalTxt.setText("" + (delivPrice + Integer.valueOf(total)));
                            } else {
                                // The warning cannot be dismissed without a choice. Continue
                                // applies the flat price and the address, and decline closes the
                                // address dialog and navigates back.
                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
                                mBuilder.setTitle("Дорогой клиент!")
                                        .setMessage("Просим обратить внимание, что доставка продуктов за пределами квадрата улиц Назарбаева-Аль-Фараби-Сейфуллина-Сатпаева осуществляется в тестовом режиме. В связи с этим время фактической доставки может отличаться от выбранного вами. Мы с Вами свяжемся в ближайшее время.")
                                        .setCancelable(false)
                                        .setPositiveButton("Продолжить заказ", (dialog, which) -> {
                                                    addressId = address.getId();
                                                    delivPrice = mDeliverPrice.getPrice();
                                                    summDelvTxt.setText("" + delivPrice);
                                                    totalTxt.setText("" + (delivPrice + Integer.valueOf(total)));
                                                    addressTxt.setText(street);
                                                    mDialog.cancel();
                                                }
                                        )
                                        .setNegativeButton("Я пока не буду заказывать", (dialog, which) -> {
                                                    mDialog.cancel();
                                                    ((MainActivity) getActivity()).onBackPressed();
                                                }
                                        );
                                AlertDialog dialog = mBuilder.create();
                                dialog.show();
                                // getButton returns the buttons only once the dialog is shown,
                                // which is why the colouring follows show.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN);
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                            }
                        }
                    });
                    break;
            }
        }

        /**
         * Joins shop coordinates as "lat,lng" pairs separated by "|". For example, two shops give
         * "43.1,76.9|43.2,76.8", and an empty list gives an empty string.
         */
        private String getDests(List<Address> list) {
            String dests = "";
            for (int j = 0; j < list.size(); j++) {
                if (j != list.size() - 1) {
                    dests += list.get(j).getCoordinates().getLat() + "," + list.get(j).getCoordinates().getLng() + "|";
                } else {
                    dests += list.get(j).getCoordinates().getLat() + "," + list.get(j).getCoordinates().getLng();
                }
            }
            return dests;
        }

        /**
         * Straight-line distance in metres from the given point to NURLY_TAU, using
         * Location.distanceTo.
         */
        private double getDistance(double mLat, double mLng) {
            Location locationA = new Location("locationA");
            locationA.setLatitude(mLat);
            locationA.setLongitude(mLng);
            Location locationB = new Location("locationB");
            locationB.setLatitude(NURLY_TAU.latitude);
            locationB.setLongitude(NURLY_TAU.longitude);
            return locationA.distanceTo(locationB);
        }

        /**
         * Takes the smallest distance in metres from the first row, converts it to kilometres and
         * multiplies the rate. The compound assignment truncates back to int: a rate of 100 and a
         * nearest distance of 2350 m give 2.35 km and a delivPrice of 235. A non-OK status leaves
         * the rate and the displays unchanged.
         */
        private void handleResponseDistance(GoogleResponse googleResponse) {
            if (googleResponse.getStatus().equals("OK")) {
                List<GoogleResponse.Row> list = googleResponse.getRows();
                List<GoogleResponse.Element> mVal = list.get(0).getElements();
                double min = mVal.get(0).getDistance().getValue();
                for (int i = 0; i < mVal.size(); i++) {
                    if (mVal.get(i).getDistance().getValue() < min)
                        min = mVal.get(i).getDistance().getValue();
                }
                min /= 1000;
                delivPrice *= min;
                summDelvTxt.setText("" + delivPrice);
                totalTxt.setText("" + (delivPrice + Integer.valueOf(total)));
            }
        }

        /**
         * addressId is already set when this runs, so delivPrice keeps the bare per-km rate.
         */
        private void handleErrorDistance(Throwable error) {
            Toast.makeText(getContext(), "Ошибка #distance", Toast.LENGTH_SHORT).show();
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView adressTxt;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                adressTxt = itemView.findViewById(R.id.row_address);
            }
        }
    }


    /**
     * Lists the loaded cards. A tap writes the chosen card into the fragment's cardId and its card
     * text.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        private Context mContext;
        private List<Card> mList;

        public CardAdapter(Context context, List<Card> list) {
            this.mContext = context;
            this.mList = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.row_card_card, viewGroup, false);
            ViewHolder mHolder = new ViewHolder(mView);
            return mHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            try {
                // Cards are shown masked, with only the last four digits visible.
                final String cardText = "**** **** **** " + mList.get(i).getCardLastFour();
                viewHolder.cardTxt.setText(cardText);
                // Position i is captured at bind time. The click cancels the dialog held in
                // mDialog, then updates the fragment's card text and cardId.
                viewHolder.cardTxt.setOnClickListener(v -> {
                    mDialog.cancel();
                    cardTxt.setText(cardText);
                    cardId = mList.get(i).getId();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView cardTxt;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                cardTxt = itemView.findViewById(R.id.row_card);
            }
        }
    }

}
