package kz.soltavik.app.paybay;

import android.support.design.internal.BottomNavigationMenuView;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeWithFiveTabsAndBasketBadge() {
        Paper.book().write("basket2", new ArrayList<>(Arrays.asList(new Order(null, 1), new Order(null, 2))));
        start();

        assertEquals(5, MainActivity.bnv.getMenu().size());
        assertEquals(R.id.tab_home, MainActivity.bnv.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.f_main_frame) instanceof ProductsFragment);
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) MainActivity.bnv.getChildAt(0);
        assertEquals("2", text(menuView.getChildAt(3), R.id.notifBadge));
        RecyclerView tabs = find(R.id.tabs);
        waitFor("categories", () -> tabs.getAdapter().getItemCount() == 3);
    }
}
