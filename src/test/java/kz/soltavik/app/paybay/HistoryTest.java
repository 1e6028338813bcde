/*
 * Checks the signed-in user's order history tab against the server's 12 seeded orders. It covers
 * pages of 10 and then 2 as the list scrolls, sorting by sum and by date through header taps, and
 * reloading on resume and on return from an order's details. It also covers repeating an order
 * into the basket. Waits poll the adapter's count and the first row's date, since every page comes
 * in an asynchronous reply.
 */
package kz.soltavik.app.paybay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.LastOrderFragment;
import kz.soltavik.app.paybay.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTest {

    private RecyclerView openHistory() {
        start();
        MainActivity.bnv.setSelectedItemId(R.id.tab_file);
        return openedHistory();
    }

    /** The history tab once its first page of 10 is in. */
    private RecyclerView openedHistory() {
        idle();
        RecyclerView orders = find(R.id.orders_recycler);
        // The adapter is set when the reply arrives, so it may still be null on the first polls.
        waitFor("first page", () -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 10);
        layout();
        return orders;
    }

    private String firstRow(RecyclerView orders, int id) {
        layout();
        return text(orders.getChildAt(0), id);
    }

    /** Taps a sort header; it stays disabled until the answer is in. */
    private void sortBy(int headerId, String firstDate) {
        View header = find(headerId);
        header.performClick();
        // The header is disabled while the sort request is out and enabled again once the sorted
        // first page arrives.
        assertFalse(header.isClickable());
        RecyclerView orders = find(R.id.orders_recycler);
        waitFor("sorted", () -> orders.getAdapter().getItemCount() == 10 && firstDate.equals(firstRow(orders, R.id.row_date)));
        assertTrue(header.isClickable());
    }

    @Test
    public void historyListsOrdersNewestFirstAndSortsBySumAndDate() {
        signIn();
        RecyclerView orders = openHistory();
        // The default order is newest first; the first row shows the sum, the delivery type and
        // the order's product names joined by commas.
        assertEquals("05.12.2026", firstRow(orders, R.id.row_date));
        assertEquals("₸ 3 340", firstRow(orders, R.id.row_summ));
        assertEquals("Доставка", firstRow(orders, R.id.row_delivery_type));
        assertEquals("Молоко 3,2%, Сок яблочный, Средство для посуды", firstRow(orders, R.id.row_list));
        assertEquals("Самовывоз", text(orders.getChildAt(1), R.id.row_delivery_type));

        // The first tap on sum sorts ascending (₸ 740 first) and the second descending (₸ 9 800
        // first); the date header likewise gives oldest first, then newest first.
        sortBy(R.id.sort_by_summ, "20.11.2026");
        assertEquals("₸ 740", firstRow(orders, R.id.row_summ));
        sortBy(R.id.sort_by_summ, "23.11.2026");
        assertEquals("₸ 9 800", firstRow(orders, R.id.row_summ));
        sortBy(R.id.sort_by_date, "02.11.2026");
        sortBy(R.id.sort_by_date, "05.12.2026");
    }

    /** Binds every loaded row through the list's own adapter and returns the given field of each. */
    private List<String> column(RecyclerView orders, int id) {
        RecyclerView.Adapter adapter = orders.getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are bound off screen so every loaded entry is read; a laid-out RecyclerView
            // holds views only for the visible rows.
            RecyclerView.ViewHolder row = adapter.createViewHolder(orders, 0);
            adapter.bindViewHolder(row, i);
            values.add(text(row.itemView, id));
        }
        return values;
    }

    private List<String> scrollToTheEnd(RecyclerView orders) {
        layout();
        // Scrolling past the last row asks for the next page, which adds the remaining 2 of 12.
        orders.scrollBy(0, 10000);
        waitFor("second page", () -> orders.getAdapter().getItemCount() == 12);
        List<String> dates = column(orders, R.id.row_date);
        // Twelve distinct dates show that the second page was appended without repeating the
        // first.
        assertEquals(12, new HashSet<>(dates).size());
        return dates;
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        signIn();
        scrollToTheEnd(openHistory());
    }

    @Test
    public void pagingContinuesTheSortAndStartsOverOnEveryFirstPage() {
        signIn();
        RecyclerView orders = openHistory();
        sortBy(R.id.sort_by_summ, "20.11.2026");
        sortBy(R.id.sort_by_summ, "23.11.2026");
        scrollToTheEnd(orders);
        // The appended page keeps the descending sum order, so its last row is the smallest.
        assertEquals("₸ 740", column(orders, R.id.row_summ).get(11));

        click(orders.getChildAt(0).findViewById(R.id.show_more_btn));
        assertTrue(top() instanceof LastOrderFragment);
        activity.onBackPressed();
        // Returning from the details reloads the first page in default order, so the later scroll
        // runs from newest to oldest.
        RecyclerView again = openedHistory();
        List<String> dates = scrollToTheEnd(again);
        assertEquals("05.12.2026", dates.get(0));
        assertEquals("02.11.2026", dates.get(11));
    }

    @Test
    public void resumingReloadsTheListAndAResortDropsAPageOnItsWay() {
        signIn();
        openHistory();
        // Pausing and resuming the activity reloads the first page.
        controller.pause().resume();
        RecyclerView orders = openedHistory();

        // Scrolling starts a second-page request, and resorting right after must drop its late
        // reply, so after settling the list holds only the 10 rows of the sorted first page.
        orders.scrollBy(0, 10000);
        sortBy(R.id.sort_by_summ, "20.11.2026");
        settle();
        assertEquals(10, orders.getAdapter().getItemCount());
    }

    @Test
    public void withoutSignInTheServerRefusesAndNetworkErrorShows() {
        start();
        MainActivity.bnv.setSelectedItemId(R.id.tab_file);
        // Without a stored token the server refuses the history request.
        waitForToast(activity.getString(R.string.network_error));
    }

    private void repeat(int button) {
        click(find(R.id.repeat_btn));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(button).performClick();
        idle();
    }

    @Test
    public void reorderMergesIntoAndReplacesTheBasket() {
        signIn();
        basket("p1", 5);
        RecyclerView orders = openHistory();
        click(orders.getChildAt(0).findViewById(R.id.show_more_btn));
        assertTrue(top() instanceof LastOrderFragment);
        assertEquals("05.12.2026", text(top().getView(), R.id.data_buy_txt));
        layout();
        RecyclerView lines = top().getView().findViewById(R.id.orders_recycler);
        assertEquals("Кол-во: 2 шт.", text(lines.getChildAt(0), R.id.row_quantity));

        // Positive merges the order into the basket: the stored entry keeps amount 5, and d1 and
        // one more are added, three entries in all.
        repeat(DialogInterface.BUTTON_POSITIVE);
        List<Order> basket = storedBasket();
        assertEquals(3, basket.size());
        assertEquals(5, basket.get(0).getAmount());
        assertEquals("d1", basket.get(1).getProduct().getId());
        assertEquals("3", badge());

        // Negative, then confirming, replaces the basket with the order itself: three entries, the
        // first with the order's amount 2.
        repeat(DialogInterface.BUTTON_NEGATIVE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        basket = storedBasket();
        assertEquals(3, basket.size());
        assertEquals(2, basket.get(0).getAmount());
        assertEquals("3", badge());
    }
}
