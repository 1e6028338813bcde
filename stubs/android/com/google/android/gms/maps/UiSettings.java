/*
 * Stand-in for Google Play services maps, which is not served for the support library and needs
 * the Play services app. It renders nothing: it keeps the markers and the camera, calls
 * onMapReady, and lets a run play a user's tap on the map or on a marker (GoogleMap.click*).
 */
package com.google.android.gms.maps;

public class UiSettings {
    /** Nothing is drawn, so there is no button to show. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
