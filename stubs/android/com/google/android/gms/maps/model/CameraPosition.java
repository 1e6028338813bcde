/*
 * Stand-in for Google Play services maps, which is not served for the support library and needs
 * the Play services app. It renders nothing: it keeps the markers and the camera, calls
 * onMapReady, and lets a run play a user's tap on the map or on a marker (GoogleMap.click*).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
