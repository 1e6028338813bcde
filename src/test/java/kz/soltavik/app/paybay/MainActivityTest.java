/*
 * Checks the activity's starting state, and that screens left before their request fails do not
 * crash when the reply arrives. The first test writes two orders under "basket2" before start(),
 * and the badge on the fourth bottom item shows their count. The second stops the server and then
 * opens and leaves each screen that sends a request. It does this through leave, openAndLeave and
 * switchTo, which run pending fragment transactions at once and only then call settle().
 */
package kz.soltavik.app.paybay;

import android.Manifest;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.fragments.SearchFragment;
import kz.soltavik.app.paybay.models.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeWithFiveTabsAndBasketBadge() {
        // Written before start() so that the activity finds the two orders while it is created;
        // the badge is read from menu child 3, the fourth item.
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

    /** Leaves the screen on top before the main thread takes any reply. */
    private void leave() {
        activity.onBackPressed();
        // Without this the pop would stay queued; running it now removes the screen before
        // settle() lets the main thread run.
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    private void openAndLeave(View opener) {
        opener.performClick();
        // The click only queues the new screen; running the transaction here creates it, so its
        // request is sent before leave() removes it.
        activity.getSupportFragmentManager().executePendingTransactions();
        leave();
    }

    @Test
    public void screensLeftBeforeTheirFailedReplyDoNotCrash() {
        start();
        RecyclerView banners = find(R.id.banner_recycler);
        waitFor("banners", () -> banners.getAdapter().getItemCount() == 2);
        ((SearchView) find(R.id.searchView)).setQuery("кефир", true);
        waitFor("search screen", () -> top() instanceof SearchFragment);
        RecyclerView results = top().getView().findViewById(R.id.search_recylcer);
        waitFor("results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        layout();
        // The server is stopped only after the search results have loaded, so the results can
        // still be tapped while every request after this fails.
        server.stop();

        openAndLeave(results.getChildAt(0).findViewById(R.id.row_img));
        ((SearchView) top().getView().findViewById(R.id.searchView)).setQuery("сок", true);
        leave();
        assertTrue(top() instanceof ProductsFragment);
        layout();
        openAndLeave(banners.getChildAt(0).findViewById(R.id.banner));
        ((SearchView) top().getView().findViewById(R.id.searchView)).setQuery("сок", true);
        // Here the banner search screen is left by switching tabs instead of back, then the about
        // screen is opened and left, and the map tab is entered with the location permission
        // granted.
        switchTo(R.id.tab_more);
        openAndLeave(find(R.id.f_more_about));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.bnv.setSelectedItemId(R.id.tab_geo);
        activity.getSupportFragmentManager().executePendingTransactions();
        switchTo(R.id.tab_more);
    }

    /** Switches the tab, leaving the screen of the one before. */
    private void switchTo(int tab) {
        MainActivity.bnv.setSelectedItemId(tab);
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
    }
}
