/*
 * Exercises the search screen reached from the home tab's field. It checks that matching ignores
 * letter case, that a result opens its product, and that the toolbar's back and the system back
 * lead back in turn. It also checks that scrolling to the end fetches a second page and that a
 * query with no match leaves an empty grid. search() starts the app, submits the query and returns
 * the grid that each test waits on.
 */
package kz.soltavik.app.paybay;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import kz.soltavik.app.paybay.fragments.ItemFragment;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.fragments.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTest {

    /** Submits the query in the home tab's search field and returns the results grid. */
    private RecyclerView search(String query) {
        start();
        ((SearchView) find(R.id.searchView)).setQuery(query, true);
        waitFor("search screen", () -> top() instanceof SearchFragment);
        // After SearchFragment is on top, idle() runs before its view is searched for the grid.
        idle();
        return top().getView().findViewById(R.id.search_recylcer);
    }

    @Test
    public void submittedQueryShowsMatchesAndResultOpensProductThenBackReturns() {
        // An upper-case query still finds the one product, so matching does not depend on letter
        // case.
        RecyclerView results = search("КЕФИР");
        waitFor("results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        layout();
        assertEquals("₸ 520", text(results.getChildAt(0), R.id.row_price));

        click(results.getChildAt(0).findViewById(R.id.row_img));
        assertTrue(top() instanceof ItemFragment);
        ((Toolbar) top().getView().findViewById(R.id.toolbar)).getChildAt(1).performClick();
        idle();
        assertTrue(top() instanceof SearchFragment);
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof ProductsFragment);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        RecyclerView results = search("сок");
        waitFor("first page", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 15);
        layout();
        // The first page holds 15 items; scrolling 10000 px down reaches the end, and the grid
        // grows to 18, so the second page adds 3.
        results.scrollBy(0, 10000);
        waitFor("second page", () -> results.getAdapter().getItemCount() == 18);
    }

    @Test
    public void queryWithoutMatchShowsEmptyGrid() {
        RecyclerView results = search("ананасы в шампанском");
        // The grid turning visible is the sign that the answer has arrived; only then is the empty
        // count meaningful.
        waitFor("answer", () -> results.getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
