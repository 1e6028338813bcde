/*
 * Runs the checkout screen against the test server. Each test signs in, stores a basket, opens
 * checkout from the basket tab's order button, then works the delivery, payment, address and card
 * pickers. Pickers are alert dialogs whose lists bind only after layout, so each is laid out
 * before its rows are tapped. Results are checked on screen, in the server's record of the user
 * (orders, addresses, cards, stock) and in Paper, which holds the basket and the saved checkout
 * choices under BASKETSTS.
 */
package kz.soltavik.app.paybay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.BasketFragment;
import kz.soltavik.app.paybay.fragments.NewCardFragment;
import kz.soltavik.app.paybay.fragments.OrderFragment;
import kz.soltavik.app.paybay.fragments.SelectAdressFragment;
import kz.soltavik.app.paybay.models.Safe;
import kz.soltavik.app.paybay.stubs.PaymentGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTest {

    @After
    public void unpaid() {
        // The gateway's paying flag is static, so it is put back to refusing and a test that
        // turned payment on leaves no paid gateway for the next one.
        PaymentGateway.setPaying(false);
    }

    /** Signs in, fills the basket and opens checkout from the basket tab. */
    private BasketFragment checkout(Object... basket) {
        signIn();
        basket(basket);
        start();
        MainActivity.bnv.setSelectedItemId(R.id.tab_shop);
        idle();
        click(find(R.id.f_order_make_order));
        return (BasketFragment) top();
    }

    /** Opens checkout and waits for its shops and addresses. */
    private BasketFragment openCheckout(Object... basket) {
        BasketFragment checkout = checkout(basket);
        // Shops and addresses load in separate replies; waiting for both keeps taps from landing
        // on an empty picker.
        waitFor("shops and addresses", () -> checkout.mShopList.size() == 2 && checkout.mAddressList.size() >= 2);
        return checkout;
    }

    /** Opens the address picker and taps the row at index. */
    private void chooseAddress(int index) {
        click(find(R.id.add_address_btn));
        // The dialog must be laid out first, otherwise its RecyclerView has no child rows to
        // click.
        RecyclerView rows = layout(ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.addresses_order);
        click(rows.getChildAt(index));
    }

    private JsonArray orders() {
        return server.user(PHONE).getAsJsonArray("histories");
    }

    private String shown(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void cashPickupOrderIsStoredAndClearsBasket() {
        openCheckout("p1", 2, "p2", 1);
        click(find(R.id.checkout_btn));
        assertEquals("Выберите адрес", ShadowToast.getTextOfLatestToast());

        chooseAddress(0);
        assertEquals("пр. Абая 10", shown(R.id.address_delivery_txt));
        click(find(R.id.checkout_btn));
        waitForToast("Покупка прошла успешно!");

        // The seeded user already has 12 orders at indexes 0 to 11, so the new one is at 12; cash
        // pickup is stored as deliver false and online false.
        JsonObject stored = orders().get(12).getAsJsonObject();
        assertEquals(false, stored.get("deliver").getAsBoolean());
        assertEquals(false, stored.get("online").getAsBoolean());
        assertEquals(2, stored.getAsJsonArray("products").size());
        // Ordering two of p1 lowers its stock on the server, which now reads 38.
        assertTrue(server.product("p1").contains("\"amount\":38"));
        assertEquals(0, storedBasket().size());
        // A finished order also drops the saved checkout choices, the badge count and the basket.
        assertNull(Paper.book().read(BasketFragment.BASKETSTS));
        assertEquals("0", badge());
        assertTrue(top() instanceof OrderFragment);
    }

    @Test
    public void deliveryTakesFlatPriceNearbyAfterConfirmingFarAway() {
        openCheckout("p1", 2);
        tap(find(R.id.deliv_rb));
        chooseAddress(0);
        // Near address: flat delivery 500 on top of 2 × 450 = 900 gives 1400.
        assertEquals("500", shown(R.id.delivery_summ_txt));
        assertEquals("1400", shown(R.id.total_payment_txt));

        chooseAddress(1);
        // The far address asks the customer to confirm before it is taken.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Дорогой клиент!", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("мкр. Самал-2 58", shown(R.id.address_delivery_txt));
        // After confirming, the flat price still applies, so the total stays 1400.
        assertEquals("1400", shown(R.id.total_payment_txt));
    }

    @Test
    public void deliveryAddressBeforeTheShopsReplyShowsNetworkError() {
        // With the shops request refused, only the address list loads.
        server.refuse("shops");
        BasketFragment checkout = checkout("p1", 2);
        waitFor("addresses", () -> checkout.mAddressList.size() == 2);
        tap(find(R.id.deliv_rb));
        // Clears earlier toasts so the check below sees only one raised by choosing the address.
        ShadowToast.reset();
        chooseAddress(0);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // The address is not taken when the error shows.
        assertEquals("", shown(R.id.address_delivery_txt));
    }

    @Test
    public void perKmTariffPricesByNearestShop() {
        // Switches delivery from the flat price to a per-kilometre tariff.
        server.setTariffActive(true);
        openCheckout("p1", 2);
        tap(find(R.id.deliv_rb));
        chooseAddress(0);
        // 150 per km times 2.266 km from the address to the nearest shop.
        waitFor("distance", () -> "339".equals(shown(R.id.delivery_summ_txt)));
        // 339 plus the goods' 900 gives 1239; the product 339.9 is shown without its fraction.
        assertEquals("1239", shown(R.id.total_payment_txt));
    }

    @Test
    public void cardOrderIsRefusedByUnpaidGatewayAndPassesWhenPaid() {
        openCheckout("p1", 1);
        assertEquals(View.GONE, find(R.id.card_number).getVisibility());
        tap(find(R.id.card_rb));
        // Card fields appear only while the card option is selected, and switching back to cash
        // hides them again.
        assertEquals(View.VISIBLE, find(R.id.card_number).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.add_card_btn).getVisibility());
        tap(find(R.id.cash_rb));
        assertEquals(View.GONE, find(R.id.add_card_btn).getVisibility());
        tap(find(R.id.card_rb));
        // The saved card's masked number fills in once the cards reply arrives.
        waitFor("first card", () -> "**** **** **** 4242".equals(shown(R.id.card_number_edt)));
        chooseAddress(1);

        click(find(R.id.checkout_btn));
        waitForToast("Не оплачено!");
        // An unpaid gateway leaves the server's 12 orders and the stored basket as they were.
        assertEquals(12, orders().size());
        assertEquals(1, storedBasket().size());

        PaymentGateway.setPaying(true);
        click(find(R.id.checkout_btn));
        waitForToast("Успешно оплачено!");
        // Once the gateway reports paid, the order is stored with online true and the basket is
        // emptied.
        assertTrue(orders().get(12).getAsJsonObject().get("online").getAsBoolean());
        assertEquals(0, storedBasket().size());
    }

    @Test
    public void missingStockListsNamesAndKeepsChoicesForNextVisit() {
        openCheckout("p3", 2);
        chooseAddress(1);
        click(find(R.id.checkout_btn));
        // The server reports p3 short of stock, and the app opens a dialog whose list names each
        // missing product.
        waitFor("missing products", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.no_products) != null);
        RecyclerView names = layout(ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.no_products);
        assertEquals("Сыр Российский", text(names.getChildAt(0), R.id.row_address));
        // No order is stored while products are missing.
        assertEquals(12, orders().size());

        activity.onBackPressed();
        idle();
        // Leaving checkout saves the choices under BASKETSTS, and reopening checkout restores the
        // chosen address.
        assertNotNull(Paper.book().read(BasketFragment.BASKETSTS));
        click(find(R.id.f_order_make_order));
        assertEquals("ул. Розыбакиева 247", shown(R.id.address_delivery_txt));
    }

    /** Opens the map of a new delivery address from the checkout's address picker. */
    private void openAddressMap() {
        click(find(R.id.add_address_btn));
        click(layout(ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.add_address_btn));
        // The picker's add button leaves the dialog for the map screen.
        assertTrue(top() instanceof SelectAdressFragment);
        idle();
    }

    @Test
    public void addressAddedOnMapReachesDeliveryList() {
        openCheckout("p1", 1);
        tap(find(R.id.deliv_rb));
        openAddressMap();
        // A final denial of location permission must not be asked again; the map screen is then
        // left so it can be reopened with the permission granted.
        denyFinally();
        activity.onBackPressed();
        idle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openAddressMap();

        ((MapView) find(R.id.map)).getMap().clickMap(new LatLng(43.2400, 76.9300));
        // A tap on the map opens the address form dialog, laid out so its fields and button exist.
        View form = layout(ShadowAlertDialog.getLatestAlertDialog());
        click(form.findViewById(R.id.map_add));
        assertEquals("Заполните Адрес", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.map_address_edt)).setText("ул. Жандосова 1");
        ((EditText) form.findViewById(R.id.map_podiezd_edt)).setText("2");
        ((EditText) form.findViewById(R.id.map_kv_edt)).setText("15");
        click(form.findViewById(R.id.map_add));
        waitForToast("Ваш адрес удачно добавлен!");
        assertTrue(top() instanceof BasketFragment);
        // No location listener is left registered after the map screen closes.
        assertTrue(locationListeners().isEmpty());
        BasketFragment checkout = (BasketFragment) top();
        // The checkout reloads its address list from the server; the new street comes third, and
        // its entrance and apartment are stored as typed.
        waitFor("new address in the list", () -> checkout.mAddressList.size() == 3);
        assertEquals("ул. Жандосова 1", checkout.mAddressList.get(2).getStreet());
        JsonObject stored = server.user(PHONE).getAsJsonArray("adresses").get(2).getAsJsonObject();
        assertEquals("2", stored.get("entrance").getAsString());
        assertEquals("15", stored.get("apartment").getAsString());
    }

    @Test
    public void timeDialogMovesPastTimeToTomorrowAndDatesShowCalendarYear() {
        // A saved time of 30 December checks that the shown date uses the calendar year, because a
        // week-based year would give 2027 here.
        Calendar december = Calendar.getInstance(TimeZone.getTimeZone("GMT+06:00"));
        december.set(2026, Calendar.DECEMBER, 30, 12, 0, 0);
        Paper.book().write(BasketFragment.BASKETSTS, new Safe(1, 0, "s1", "пр. Абая 10", "", "",
                december.getTimeInMillis(), false, false));
        openCheckout("p1", 1);
        assertEquals("12:00 30.12.2026", shown(R.id.time_delivery_txt));

        click(find(R.id.add_delivery_btn));
        View dialog = layout(ShadowAlertDialog.getLatestAlertDialog());
        TimePicker picker = dialog.findViewById(R.id.dialog_timepicker);
        Calendar now = Calendar.getInstance();
        // Picking the current hour at minute 0 gives a time that has already passed, so the dialog
        // moves it to the same time tomorrow.
        picker.setHour(now.get(Calendar.HOUR_OF_DAY));
        // Setting minute 1 first makes the move to 0 a change, so the picker reports it even if it
        // already showed 0.
        picker.setMinute(1);
        picker.setMinute(0);
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.MINUTE, 0);
        String expected = new SimpleDateFormat("HH:mm dd.MM.yyyy").format(tomorrow.getTime());
        assertEquals(expected, text(dialog, R.id.dialog_datewithtime));
        click(dialog.findViewById(R.id.dialog_save));
        assertEquals(expected, shown(R.id.time_delivery_txt));
    }

    /** Opens the card form from the checkout's card picker. */
    private void openNewCard() {
        openCheckout("p1", 1);
        tap(find(R.id.card_rb));
        click(find(R.id.add_card_btn));
        // The card picker's own add button leads to the new card form.
        click(layout(ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.add_card_btn));
        assertTrue(top() instanceof NewCardFragment);
    }

    /** Opens a chooser and picks the item at index. */
    private void choose(int chooserId, int index) {
        click(find(chooserId));
        // Choosers open a plain dialog whose RadioGroup holds one button per item.
        RadioGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.radiobuttons);
        click(items.getChildAt(index));
    }

    @Test
    public void cardAddedThroughNewCardReachesCardPicker() {
        openNewCard();
        ((EditText) find(R.id.cardNumber)).setText("4111111111111111");
        ((EditText) find(R.id.cardHolderName)).setText("IVAN PETROV");
        click(find(R.id.new_card_save));
        // Saving without an expiry month is refused with a toast.
        assertEquals(activity.getString(R.string.enter_exp_month), ShadowToast.getTextOfLatestToast());
        choose(R.id.expMonth, 4);
        choose(R.id.expYear, 1);
        // Index 4 in the month chooser is May, shown as 05.
        assertEquals("05", shown(R.id.expMonth));

        click(find(R.id.new_card_save));
        waitFor("checkout again", () -> top() instanceof BasketFragment);
        // On each poll the picker is reopened, laid out and cancelled, until it lists both cards
        // with the new one masked to its last four digits.
        waitFor("cards", () -> {
            click(find(R.id.add_card_btn));
            RecyclerView cards = layout(ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.cards_order);
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            return cards.getChildCount() == 2
                    && "**** **** **** 1111".equals(((TextView) cards.getChildAt(1)).getText().toString());
        });
        JsonObject card = server.user(PHONE).getAsJsonArray("cards").get(1).getAsJsonObject();
        // The full card number is not kept in the server's card record.
        assertFalse(card.toString().contains("4111111111111111"));
    }

    @Test
    public void cardFormGroupsDigitsFiltersHolderAndShowsErrors() {
        openNewCard();
        EditText number = find(R.id.cardNumber);
        EditText holder = find(R.id.cardHolderName);
        number.setText("12345678");
        // Digits are grouped in fours as they are typed.
        assertEquals("1234 5678", number.getText().toString());
        holder.setText(" ");
        // A leading space is dropped; digits are stripped from the holder name with a toast, while
        // letters, hyphens, spaces and dots stay.
        assertEquals("", holder.getText().toString());
        holder.setText("Ivan-Petrov 1.");
        assertEquals("Ivan-Petrov .", holder.getText().toString());
        assertEquals(activity.getString(R.string.card_holder_name_message), ShadowToast.getTextOfLatestToast());

        click(find(R.id.new_card_save));
        // An eight-digit number is marked with an error on save.
        assertNotNull(number.getError());
        number.setText("4111111111111111");
        holder.setText("");
        click(find(R.id.new_card_save));
        assertNotNull(holder.getError());
        // Neither failed save adds a card, so the seeded user keeps its one.
        assertEquals(1, server.user(PHONE).getAsJsonArray("cards").size());
    }
}
