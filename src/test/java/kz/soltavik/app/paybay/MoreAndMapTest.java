/*
 * Covers the More tab, the map tab and signing in. tab() selects a bottom item and idles. The
 * tests check that each tab keeps its own fragment stack and that back finishes the activity at a
 * root. They check that the map asks for location, then shows the server's shop markers and reacts
 * to taps on a marker and on the map. They check that the token stored at sign-in lets the history
 * tab load, and that a contact row either dials or opens a chooser.
 */
package kz.soltavik.app.paybay;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.fragments.AboutFragment;
import kz.soltavik.app.paybay.fragments.ContactsFragment;
import kz.soltavik.app.paybay.fragments.MoreFragment;
import kz.soltavik.app.paybay.fragments.OrderFragment;
import kz.soltavik.app.paybay.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreAndMapTest extends AppTest {

    /**
     * Goes through the activity's static bottom navigation, as a user's tap would, and calls
     * idle() so the switch has finished before the caller asserts.
     */
    private void tab(int id) {
        MainActivity.bnv.setSelectedItemId(id);
        idle();
    }

    @Test
    public void tabsKeepTheirScreensAndBackWalksTheStackThenFinishes() {
        start();
        tab(R.id.tab_more);
        click(find(R.id.f_more_about));
        assertTrue(top() instanceof AboutFragment);
        tab(R.id.tab_shop);
        // The shop tab shows OrderFragment; coming back to More shows AboutFragment again rather
        // than MoreFragment, so each tab keeps its own stack.
        assertTrue(top() instanceof OrderFragment);
        tab(R.id.tab_more);
        assertTrue(top() instanceof AboutFragment);

        // The first back pops About, leaving MoreFragment as the tab's root; a second back with
        // only the root left finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof MoreFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapAsksForLocationThenShowsShopMarkersFromServer() {
        start();
        tab(R.id.tab_geo);
        // On the first visit, without the permission, the app asks for ACCESS_FINE_LOCATION;
        // denyFinally() then answers that request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        denyFinally();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Leaving the map tab and entering it again builds the map screen anew, now with the
        // permission granted.
        tab(R.id.tab_shop);
        tab(R.id.tab_geo);
        // getMap returns the same map that MapView hands to onMapReady; getMapAsync posts that
        // call, so the markers can only be awaited.
        GoogleMap map = ((MapView) find(R.id.map)).getMap();
        waitFor("shop markers", () -> map.getMarkers().size() == 2);
        assertNotNull(map.getCameraPosition());
        Marker shop = map.getMarkers().get(0);
        assertEquals("пр. Абая 10", shop.getTitle());
        // A marker that is not selected uses icon_map.
        assertEquals(R.drawable.icon_map, shop.getIcon().getResourceId());

        // clickMarker runs the app's marker listener, which switches this marker to
        // selected_icon_map; as the listener does not consume the tap, the info window built by
        // the app's adapter is returned.
        View window = map.clickMarker(shop);
        assertEquals(R.drawable.selected_icon_map, shop.getIcon().getResourceId());
        assertEquals("пр. Абая 10", text(window, R.id.shop_address));

        // A tap elsewhere on the map leaves both markers in place but sets the first one back to
        // icon_map.
        map.clickMap(new LatLng(43.2, 76.9));
        assertEquals(2, map.getMarkers().size());
        assertEquals(R.drawable.icon_map, map.getMarkers().get(0).getIcon().getResourceId());

        // The map screen keeps a location listener while it is shown, and leaving the tab must
        // remove it.
        assertFalse(locationListeners().isEmpty());
        tab(R.id.tab_shop);
        assertTrue(locationListeners().isEmpty());
    }

    private void signInWith(String phone, String password) {
        ((EditText) find(R.id.profile_phone_edt)).setText(phone);
        ((EditText) find(R.id.profile_password_edt)).setText(password);
        click(find(R.id.profile_sign_in_btn));
    }

    @Test
    public void signingInStoresTheTokenThatHistorySends() {
        start();
        tab(R.id.tab_more);
        click(find(R.id.f_more_myprofile));
        assertTrue(top() instanceof ProfileFragment);
        // An empty password is rejected with a toast that is already shown when the call returns,
        // while a wrong password needs the server's answer, so that toast is awaited.
        signInWith(PHONE, "");
        assertEquals("Заполните телефон и пароль", ShadowToast.getTextOfLatestToast());
        signInWith(PHONE, "wrong");
        waitForToast("Неверный телефон или пароль");
        signInWith(PHONE, "paybay123");
        waitFor("profile", () -> "Айгерим Садыкова".equals(text(top().getView(), R.id.profile_name_txt)));
        assertEquals(PHONE, text(top().getView(), R.id.profile_phone_txt));
        assertNotNull(Paper.book().read("token"));

        tab(R.id.tab_file);
        RecyclerView orders = find(R.id.orders_recycler);
        // The history screen is expected to fill its ten orders once the token is stored.
        waitFor("history with the token", () -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 10);
    }

    @Test
    public void aboutListsPhonesThenEmailsAndAPhoneDials() {
        start();
        tab(R.id.tab_more);
        click(find(R.id.f_more_about));
        RecyclerView contacts = find(R.id.contactsRec);
        // Four contacts are expected, phones first and then emails: child 0 is a phone and child 2
        // an email, and both show their text in row_contact_phone.
        waitFor("contacts", () -> contacts.getAdapter().getItemCount() == 4);
        layout();
        assertEquals("+77272500000", text(contacts.getChildAt(0), R.id.row_contact_phone));
        assertEquals("info@shop.example", text(contacts.getChildAt(2), R.id.row_contact_phone));

        // A phone row starts ACTION_DIAL with a tel: URI built from the number; an email row
        // starts a chooser.
        click(contacts.getChildAt(0).findViewById(R.id.row_contact_phone));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+77272500000", dial.getDataString());
        click(contacts.getChildAt(2).findViewById(R.id.row_contact_phone));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void contactsPageShowsItsStaticTexts() {
        start();
        tab(R.id.tab_more);
        // No tap is used here; the fragment is pushed straight onto the More tab's stack, and the
        // first child of its root view is its title.
        activity.pushFragments(MainActivity.TAB_MORE, new ContactsFragment(), true);
        idle();
        assertTrue(top() instanceof ContactsFragment);
        assertEquals("Контакты", ((TextView) ((ViewGroup) top().getView()).getChildAt(0)).getText().toString());
    }
}
