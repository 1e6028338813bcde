package kz.soltavik.app.paybay;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Item;
import kz.soltavik.app.paybay.models.Order;
import kz.soltavik.app.paybay.stubs.ShopServer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh shop server stand-in for each test, the app pointed at it,
 * and MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PHONE = "+77011234567";
    protected ShopServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What reached the main thread's uncaught-exception handler: on a device, each ends the app. */
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server and data, so orders, addresses and cards added by one test
        // never reach the next.
        server = new ShopServer(0);
        // Set before any test starts the activity, so that every request and the maps lookups
        // reach the test server.
        System.setProperty("paybay.server", server.getUrl());
        System.setProperty("paybay.google", server.getUrl());
        // Registers Picasso's provider in this sandbox before any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Paper keeps its book in a static cache, which outlives one test in the same sandbox.
        Paper.init(RuntimeEnvironment.getApplication());
        Paper.book().destroy();
        // Records the crash instead of ending the thread, so stopServer can fail the test with
        // every crash seen.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void stopServer() {
        server.stop();
        // Checked after stopping the server, so that the server stops even when this assertion
        // fails.
        assertTrue("the app crashed: " + crashes, crashes.isEmpty());
    }

    protected MainActivity start() {
        // setup() runs create, start, post-create, resume and visible before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Stores a token for the seeded user, as signing in on the profile screen does. */
    protected void signIn() {
        Paper.book().write("token", server.signIn(PHONE));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the stand-in's answers come in. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Replies come from outside the main looper, so real time has to pass as well. Ten seconds
        // of it at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            pause();
        }
        // Checked once more after time runs out, so a late success still passes and a failure
        // names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the main looper for half a second, so that replies still on their way come in. */
    protected void settle() {
        // 25 rounds of 20 ms of looper time plus a 20 ms sleep: 500 ms on the looper and about 500
        // ms of wall time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Interruption fails the test rather than being swallowed.
            throw new RuntimeException(e);
        }
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger's tap: the view is pressed while it clicks, as the radio buttons' listeners check. */
    protected void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    /** Lays a dialog out, so that its lists bind their rows, and returns its content. */
    protected View layout(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Exactly 320 wide and at most 470 high; the view is then placed at the height it
        // measured.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 320, root.getMeasuredHeight());
        idle();
        return root;
    }

    protected void click(View view) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(view.performClick());
        idle();
    }

    /** Lays the views out so that RecyclerViews bind their rows. */
    protected void layout() {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        idle();
    }

    /** The badge on the basket item: the last one added is the one drawn on top. */
    protected String badge() {
        // Child 3 of the navigation's first child is its fourth item, the basket.
        ViewGroup item = (ViewGroup) ((ViewGroup) MainActivity.bnv.getChildAt(0)).getChildAt(3);
        View last = item.getChildAt(item.getChildCount() - 1);
        // Null when nothing has been added on top of the item's own views.
        return last.getId() == R.id.notifBadge ? ((TextView) last).getText().toString() : null;
    }

    /** Puts products of the stand-in's seed into the stored basket, as the product page does. */
    protected void basket(Object... idsAndAmounts) {
        ArrayList<Order> orders = new ArrayList<>();
        // Arguments come in pairs of String id and Integer amount. An odd count fails on the last
        // id, and other types fail the cast.
        for (int i = 0; i < idsAndAmounts.length; i += 2) {
            orders.add(new Order(new Gson().fromJson(server.product((String) idsAndAmounts[i]), Item.class), (Integer) idsAndAmounts[i + 1]));
        }
        // storedBasket reads the same key.
        Paper.book().write("basket2", orders);
    }

    protected List<Order> storedBasket() {
        // An empty list when nothing is stored, so callers can take its size directly.
        return Paper.book().read("basket2", new ArrayList<Order>());
    }

    /** Answers the last permission request with a final denial and checks that it is not asked again. */
    protected void denyFinally() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means no new request was made after the denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    protected List<LocationListener> locationListeners() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.f_main_frame);
    }
}
