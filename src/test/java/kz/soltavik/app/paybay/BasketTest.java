/*
 * Drives the basket through the UI and checks what lands in Paper storage and on the tab badge.
 * Product pages are pushed onto the home tab and read once their price arrives. The basket tab is
 * opened over a basket stored beforehand and laid out so its rows exist. Totals are compared as
 * formatted strings, so each amount also checks the thousands spacing.
 */
package kz.soltavik.app.paybay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.BasketFragment;
import kz.soltavik.app.paybay.fragments.ItemFragment;
import kz.soltavik.app.paybay.fragments.OrderFragment;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BasketTest extends AppTest {

    private View openProduct(String id) {
        activity.pushFragments(MainActivity.TAB_HOME, ItemFragment.newInstance(id), true);
        idle();
        View page = top().getView();
        // The price field stays empty until the server's product reply is bound, so reading counts
        // or totals before then would race the request.
        waitFor("product", () -> text(page, R.id.f_item_price).length() > 0);
        return page;
    }

    @Test
    public void addingFromProductPageWritesBasketAndBadgeAndMinusToZeroDropsIt() {
        start();
        View page = openProduct("p2");
        click(page.findViewById(R.id.plus));
        click(page.findViewById(R.id.plus));
        // Starting from 0, two taps give a count of 2, and the total 1 040 is 2 × 520, the price
        // of p2.
        assertEquals("₸ 1 040", text(page, R.id.f_item_total));
        click(page.findViewById(R.id.f_item_addtobasket));

        assertEquals("Товар в корзине", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof ProductsFragment);
        List<Order> basket = storedBasket();
        assertEquals(1, basket.size());
        assertEquals("p2", basket.get(0).getProduct().getId());
        assertEquals(2, basket.get(0).getAmount());
        // The badge counts distinct products, not units: two of p2 show as 1.
        assertEquals("1", badge());

        View again = openProduct("p2");
        // Reopening the product shows the amount already in the basket rather than a fresh count.
        assertEquals("2", text(again, R.id.f_item_count));
        click(again.findViewById(R.id.minus));
        click(again.findViewById(R.id.minus));
        // Reaching zero removes the entry instead of keeping it with amount 0.
        assertEquals(0, storedBasket().size());
        assertEquals("0", badge());
    }

    @Test
    public void productCountStopsAtZeroAndAtThousand() {
        start();
        View page = openProduct("p1");
        click(page.findViewById(R.id.minus));
        assertEquals("0", text(page, R.id.f_item_count));
        click(page.findViewById(R.id.f_item_addtobasket));
        // Adding at a count of 0 is refused with a retry toast.
        assertEquals("Повторите попытку", ShadowToast.getTextOfLatestToast());

        ((TextView) page.findViewById(R.id.f_item_count)).setText("999");
        // The count is typed in to reach the upper edge; the second plus shows that 1000 is the
        // cap, not 1001.
        click(page.findViewById(R.id.plus));
        click(page.findViewById(R.id.plus));
        assertEquals("1000", text(page, R.id.f_item_count));
    }

    private RecyclerView openBasketTab() {
        start();
        MainActivity.bnv.setSelectedItemId(R.id.tab_shop);
        idle();
        assertTrue(top() instanceof OrderFragment);
        layout();
        return find(R.id.f_order_recycler);
    }

    @Test
    public void basketPlusMinusAndRemoveKeepBasketAndTotals() {
        // Stored beforehand: p1 × 1 at 450 and p3 × 2 at 2 890 each, so the total is 450 + 5 780 =
        // 6 230.
        basket("p1", 1, "p3", 2);
        RecyclerView rows = openBasketTab();
        assertEquals("Итого: ₸ 6 230", text(top().getView(), R.id.f_order_total));
        assertEquals("₸ 5 780", text(rows.getChildAt(1), R.id.row_summ));

        click(rows.getChildAt(1).findViewById(R.id.plus));
        // Plus makes p3 three: 3 × 2 890 = 8 670, and the total becomes 450 + 8 670 = 9 120.
        assertEquals("₸ 8 670", text(rows.getChildAt(1), R.id.row_summ));
        assertEquals(3, storedBasket().get(1).getAmount());
        assertEquals("Итого: ₸ 9 120", text(top().getView(), R.id.f_order_total));

        click(rows.getChildAt(1).findViewById(R.id.minus));
        assertEquals(2, storedBasket().get(1).getAmount());
        assertEquals("Итого: ₸ 6 230", text(top().getView(), R.id.f_order_total));

        click(rows.getChildAt(0).findViewById(R.id.minus));
        // Minus at amount 1 asks for confirmation first; the stored amount stays 1 until the
        // positive button removes the row.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, storedBasket().get(0).getAmount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Order> basket = storedBasket();
        assertEquals(1, basket.size());
        assertEquals("p3", basket.get(0).getProduct().getId());
        assertEquals("Итого: ₸ 5 780", text(top().getView(), R.id.f_order_total));
        assertEquals("1", badge());
    }

    @Test
    public void categoryTapInBasketTabOpensHomeOnThatCategory() {
        openBasketTab();
        RecyclerView tabs = top().getView().findViewById(R.id.tabs);
        // Categories arrive from the server, so the tab strip is laid out only after all three are
        // in.
        waitFor("categories", () -> tabs.getAdapter().getItemCount() == 3);
        layout();
        click(tabs.getChildAt(1).findViewById(R.id.tab_title));
        assertEquals(R.id.tab_home, MainActivity.bnv.getSelectedItemId());
        assertTrue(top() instanceof ProductsFragment);
        // Tapping the category at index 1 switches to the home tab and moves its pager to page 2.
        waitFor("home pager on the category", () -> ((CustomViewPager) find(R.id.pager)).getCurrentItem() == 2);
    }

    @Test
    public void makeOrderNeedsABasket() {
        openBasketTab();
        click(find(R.id.f_order_make_order));
        // An empty basket is stopped with a toast, and checkout never opens.
        assertEquals("Корзина пуста", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof OrderFragment);
    }
}
