/*
 * Drives the home tab through the inherited AppTest helpers: the category tab row and the pager
 * under it, a category page's product grid, a banner's keyword results and a request that fails.
 * Each test starts the activity, waits until the adapter under test reports an expected item
 * count, lays out, then taps child views and checks which fragment is on top. marks() and
 * categoryPage() turn on-screen state into values the assertions can compare.
 */
package kz.soltavik.app.paybay;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.BannerSearchFragment;
import kz.soltavik.app.paybay.fragments.ItemFragment;
import kz.soltavik.app.paybay.fragments.ProductsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTest {

    /**
     * Waits for the three categories before returning, and calls layout() after that so that
     * getChildAt on the row finds the tab views the tests tap.
     */
    private RecyclerView startWithCategories() {
        start();
        RecyclerView tabs = find(R.id.tabs);
        waitFor("categories", () -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3);
        layout();
        return tabs;
    }

    /** Which tabs are drawn with the selected layout. */
    private String marks(RecyclerView tabs) {
        // Lays out first so that the children reflect the latest selection; a tab counts as marked
        // when its view holds tab_imgg, so three tabs with the second selected give "-x-".
        layout();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            marks.append(tabs.getChildAt(i).findViewById(R.id.tab_imgg) != null ? "x" : "-");
        }
        return marks.toString();
    }

    @Test
    public void categoryTapMovesPagerAndMarkAndHomeTapReturnsToBanners() {
        RecyclerView tabs = startWithCategories();
        CustomViewPager pager = find(R.id.pager);
        // Page 0 holds the banners and no tab is marked; category i, counted from 0, sits on pager
        // page i + 1, so tapping tab 1 below lands on page 2.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("---", marks(tabs));

        click(tabs.getChildAt(1).findViewById(R.id.tab_title));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("-x-", marks(tabs));

        // Moving the pager directly, not through a tab, must move the mark as well: page 3 is the
        // third category, which gives "--x".
        pager.setCurrentItem(3);
        idle();
        assertEquals("--x", marks(tabs));

        // On the first category page the pager lets the finger move only towards the next page.
        click(tabs.getChildAt(0).findViewById(R.id.tab_title));
        assertEquals(1, pager.getCurrentItem());
        // The finger goes from x 100 to x 200, a rightward drag that pulls towards the banner
        // page; a false return means the pager refused the move.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0)));

        // Selecting home on the bottom navigation brings the pager back to page 0 and clears every
        // mark.
        MainActivity.bnv.setSelectedItemId(R.id.tab_home);
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("---", marks(tabs));
    }

    @Test
    public void categoryPageListsItsProductsAndOpensOne() {
        startWithCategories();
        ProductsFragment products = (ProductsFragment) top();
        // The page fragment may not have loaded its grid yet, so the lookup is repeated inside
        // waitFor until categoryPage finds it.
        waitFor("first category page", () -> categoryPage(products) != null);
        RecyclerView page = categoryPage(products);
        layout();
        assertEquals(4, page.getChildCount());
        // Child 2's price checks the format: currency sign, a space, and a space between
        // thousands.
        assertEquals("₸ 2 890", text(page.getChildAt(2), R.id.row_price));

        click(page.getChildAt(0).findViewById(R.id.row_img));
        assertTrue(top() instanceof ItemFragment);
        // Tapping a product pushes ItemFragment at once, but its name is filled in later, so it is
        // awaited.
        waitFor("product", () -> "Молоко 3,2%".equals(text(top().getView(), R.id.f_item_name)));

        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof ProductsFragment);
    }

    /** The loaded grid of category page 1 (the first category, four products). */
    private RecyclerView categoryPage(ProductsFragment products) {
        // The pager's pages are child fragments of ProductsFragment, and several may be alive at
        // once; the first category's grid is told apart by its four items, and null is returned
        // while it is not loaded.
        for (Fragment page : products.getChildFragmentManager().getFragments()) {
            if (page instanceof ViewPagerCardFragment && page.getView() != null) {
                RecyclerView grid = page.getView().findViewById(R.id.category_recycler);
                if (grid.getAdapter().getItemCount() == 4) return grid;
            }
        }
        return null;
    }

    @Test
    public void bannerOpensItsKeywordResultsAndAQueryReplacesThem() {
        start();
        RecyclerView banners = find(R.id.banner_recycler);
        waitFor("banners", () -> banners.getAdapter().getItemCount() == 2);
        layout();
        // Tapping the first banner opens BannerSearchFragment, which lists the products that match
        // that banner's keyword.
        click(banners.getChildAt(0).findViewById(R.id.banner));
        assertTrue(top() instanceof BannerSearchFragment);
        View screen = top().getView();
        RecyclerView results = screen.findViewById(R.id.search_recylcer);
        // The breakfast banner's keyword is shared by the milk, the cheese and the cottage cheese.
        waitFor("keyword results", () -> results.getAdapter().getItemCount() == 3);

        ((SearchView) screen.findViewById(R.id.searchView)).setQuery("кефир", true);
        // A query submitted on the same screen replaces the three keyword results with its single
        // match, which then opens as a product.
        waitFor("search results", () -> results.getAdapter().getItemCount() == 1);
        layout();
        click(results.getChildAt(0).findViewById(R.id.row_img));
        assertTrue(top() instanceof ItemFragment);
    }

    @Test
    public void failedRequestShowsNetworkError() {
        // With the server stopped before start(), the first request fails, so the network_error
        // toast appears and the category row stays at 0 items instead of 3.
        server.stop();
        start();
        waitForToast(activity.getString(R.string.network_error));
        assertEquals(0, ((RecyclerView) find(R.id.tabs)).getAdapter().getItemCount());
    }
}
