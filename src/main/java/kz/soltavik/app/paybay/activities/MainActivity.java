/*
 * Hosts a bottom navigation bar with five tabs and swaps fragments into one frame, keeping a
 * separate fragment stack for each tab, keyed by the TAB_ constants. Selecting a tab goes from
 * onNavigationItemSelected to selectedTab, which either builds the tab's root fragment or shows
 * the top of its stack again through pushFragments. The home tab is handled apart from the others:
 * its detail screens go on the FragmentManager back stack rather than its tab stack, so
 * onBackPressed and popFragments treat it differently. The fromAnother flag, set by setThisPos,
 * sends the next selection down a path that rebuilds the home tab.
 */
package kz.soltavik.app.paybay.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.fragments.BannerSearchFragment;
import kz.soltavik.app.paybay.fragments.HistoryFragment;
import kz.soltavik.app.paybay.fragments.ItemFragment;
import kz.soltavik.app.paybay.fragments.MapFragment;
import kz.soltavik.app.paybay.fragments.MoreFragment;
import kz.soltavik.app.paybay.fragments.OrderFragment;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.fragments.SearchFragment;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * History for each tab; the top element is the fragment shown again when that tab is
     * reselected. For the home tab it keeps only ProductsFragment roots, because pushFragments
     * pops any other home fragment right after pushing it.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    /**
     * Tab whose stack onBackPressed works on; selectedTab sets it, so it stays null until the
     * first selection in onCreate.
     */
    private String mCurrentTab;

    public static final String TAB_HOME = "HomeFrag";
    public static final String TAB_HISTORY = "HistoryFrag";
    public static final String TAB_MAP = "MapFrag";
    public static final String TAB_BASKET = "BasketFrag";
    public static final String TAB_MORE = "MoreFrag";
    /**
     * When true, the next navigation event empties the home stack instead of switching tabs; see
     * setThisPos.
     */
    private boolean fromAnother = false;
    /**
     * Start page for the home root: selectedTab passes position + 1, so the default of -1 gives 0.
     */
    private int position = -1;

    /**
     * Static so that other code can reach the bar; each onCreate reassigns it to the newest
     * activity's view.
     */
    public static BottomNavigationViewEx bnv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bnv = findViewById(R.id.bottomNavigation);

        bnv.enableAnimation(false);
        bnv.enableItemShiftingMode(false);
        bnv.enableShiftingMode(false);
        bnv.setTextVisibility(false);

        // Paper must be initialised before setBadgeToBasket reads the saved basket at the end of
        // onCreate.
        Paper.init(this);
        // The listener is attached before the home item is selected, so that selection reaches
        // onNavigationItemSelected and builds the first fragment.
        bnv.setOnNavigationItemSelectedListener(this);

        // All five stacks must exist before the first selection, because every path calls
        // mStacks.get(tab) with no null check.
        mStacks = new HashMap<>();
        mStacks.put(TAB_HOME, new Stack<Fragment>());
        mStacks.put(TAB_HISTORY, new Stack<Fragment>());
        mStacks.put(TAB_MAP, new Stack<Fragment>());
        mStacks.put(TAB_BASKET, new Stack<Fragment>());
        mStacks.put(TAB_MORE, new Stack<Fragment>());

        bnv.setSelectedItemId(R.id.tab_home);

        setBadgeToBasket();
    }

    /**
     * Asks for the home tab with a new start page. With fromAnother set, the listener empties the
     * home stack, clears the flag and asks for home again, so selectedTab rebuilds
     * ProductsFragment from position + 1; for example setThisPos(2) leads to newInstance(3).
     */
    public void setThisPos(int position) {
        fromAnother = true;
        this.position = position;
        bnv.setSelectedItemId(R.id.tab_home);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Normal path: each known menu item maps to its tab, and the selection is reported as
        // handled.
        if (!fromAnother) {
            switch (item.getItemId()) {
                case R.id.tab_file:
                    selectedTab(TAB_HISTORY);
                    return true;
                case R.id.tab_geo:
                    selectedTab(TAB_MAP);
                    return true;
                case R.id.tab_home:
                    selectedTab(TAB_HOME);
                    return true;
                case R.id.tab_shop:
                    selectedTab(TAB_BASKET);
                    return true;
                case R.id.tab_more:
                    selectedTab(TAB_MORE);
                    return true;
            }
        } else {
            // Reached after setThisPos. Emptying the home stack makes selectedTab build a fresh
            // root, and the flag is cleared before reselecting so that the nested call takes the
            // normal branch instead of looping.
            if (mStacks.get(TAB_HOME).size() != 0) {
                mStacks.get(TAB_HOME).clear();
            }
            fromAnother = false;
            bnv.setSelectedItemId(R.id.tab_home);
        }

        // Returning false here, for an unknown item or for the setThisPos path, tells the bar not
        // to mark the item as selected.
        return false;
    }

    /**
     * Shows a tab. An empty stack gets its root fragment created and pushed; a non-empty one has
     * its last fragment shown again without being pushed a second time. Any exception is printed
     * and dropped.
     */
    private void selectedTab(String tabId) {

        try {
            mCurrentTab = tabId;

            if (mStacks.get(tabId).size() == 0) {


                switch (tabId) {
                    case TAB_HOME:
                        // Drops one back-stack entry, such as a detail screen added over the home
                        // frame, before the new root replaces the frame.
                        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                        pushFragments(tabId, ProductsFragment.newInstance(position + 1), true);
                        break;
                    case TAB_HISTORY:
                        pushFragments(tabId, new HistoryFragment(), true);
                        break;
                    case TAB_MAP:
                        pushFragments(tabId, new MapFragment(), true);
                        break;
                    case TAB_BASKET:
                        pushFragments(tabId, new OrderFragment(), true);
                        break;
                    case TAB_MORE:
                        pushFragments(tabId, new MoreFragment(), true);
                        break;
                }

            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.f_main_frame);

                // Reselecting home while its product list is on screen does not rebuild it;
                // ProductsFragment.setBannerPage is called instead.
                if (tabId.equals(TAB_HOME) && fragment.isVisible() && fragment instanceof ProductsFragment) {
                    ((ProductsFragment) fragment).setBannerPage();
                } else {
                    // Skipped while fromAnother is set, which leaves the frame as it is.
                    if (!fromAnother)
                        pushFragments(tabId, mStacks.get(tabId).lastElement(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param tag          Tag
     * @param fragment     Fragment
     * @param addToHistory если true, фрагменты добавляются в стэк.
     */
    public void pushFragments(String tag, Fragment fragment, boolean addToHistory) {
        // Normal path: a home fragment other than ProductsFragment is added over the frame with a
        // back-stack entry and is removed from the tab stack at once, so Back closes it through
        // the FragmentManager; other fragments replace the frame. The tag is compared with ==, so
        // it matches only when callers pass the TAB_HOME constant itself.
        try {
            if (!fromAnother) {
                if (addToHistory) {
                    mStacks.get(tag).push(fragment);
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (tag == TAB_HOME && !(fragment instanceof ProductsFragment)) {
                    ft.add(R.id.f_main_frame, fragment);
                    ft.addToBackStack(null);
                    mStacks.get(tag).pop();
                } else {
                    Fragment fr = getSupportFragmentManager().findFragmentById(R.id.f_main_frame);

                    // Pushing on home while an ItemFragment is visible drops the stack's top and
                    // runs selectedTab again instead of replacing the frame; the transaction begun
                    // above then commits with nothing in it.
                    if (fr instanceof ItemFragment && fr.isVisible() && tag == TAB_HOME) {
                        mStacks.get(tag).pop();
                        selectedTab(tag);
                    } else {
                        ft.replace(R.id.f_main_frame, fragment);
                    }
                }

                ft.commit();
            } else {
                // fromAnother path: the fragment is added for home or replaces the frame
                // otherwise, its stack entry is popped again, and the flag is cleared so that
                // later calls take the normal path.
                if (addToHistory) {
                    mStacks.get(tag).push(fragment);
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (tag == TAB_HOME) {
                    ft.add(R.id.f_main_frame, fragment);
                } else {
                    ft.replace(R.id.f_main_frame, fragment);
                }

                ft.commit();
                ((ProductsFragment) getSupportFragmentManager().findFragmentById(R.id.f_main_frame)).setPosition(5);
                mStacks.get(tag).pop();
                fromAnother = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Steps a tab back one level: the element below the top becomes current and the top is popped.
     * For the home tab only the stack changes, because its frame changes go through the
     * FragmentManager back stack. With fewer than two elements elementAt throws, and the catch
     * absorbs it.
     */
    public void popFragments(String tab) {
        try {
            Fragment fragment = mStacks.get(tab).elementAt(mStacks.get(tab).size() - 2);
            mStacks.get(tab).pop();

            if (!tab.equals(TAB_HOME)) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.f_main_frame, fragment);

                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.f_main_frame);

        // At a tab's root, a detail or search screen over it is popped from the FragmentManager
        // back stack, and anything else closes the activity. Deeper stacks go back one level
        // through popFragments.
        if (mStacks.get(mCurrentTab).size() == 1) {
            if (fr instanceof ItemFragment || fr instanceof SearchFragment
                    || fr instanceof BannerSearchFragment) {
                getSupportFragmentManager().popBackStack();
            } else {
                finish();
            }
        } else {
            popFragments(mCurrentTab);
        }
    }

    /**
     * Shows the size of the list stored under "basket2", which is 0 when nothing is stored, in a
     * badge inflated into the fourth item of the bar's internal menu view. Each call adds another
     * badge view to that item.
     */
    public void setBadgeToBasket() {
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) bnv.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(3);
        BottomNavigationItemView itemView = (BottomNavigationItemView) v;

        View badge = LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, bottomNavigationMenuView, false);

        TextView textView = badge.findViewById(R.id.notifBadge);
        textView.setText(""+Paper.book().read("basket2", new ArrayList()).size());
        itemView.addView(badge);
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
