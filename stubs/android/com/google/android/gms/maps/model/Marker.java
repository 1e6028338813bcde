/*
 * Stand-in for Google Play services maps, which is not served for the support library and needs
 * the Play services app. It renders nothing: it keeps the markers and the camera, calls
 * onMapReady, and lets a run play a user's tap on the map or on a marker (GoogleMap.click*).
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
