/*
 * Stand-in for Google Play services maps, which is not served for the support library and needs
 * the Play services app. It renders nothing: it keeps the markers and the camera, calls
 * onMapReady, and lets a run play a user's tap on the map or on a marker (GoogleMap.click*).
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Nothing is drawn, so the map type, zoom limit and location layer change nothing. */
    public void setMapType(int type) {
    }

    public void setMinZoomPreference(float minZoom) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.position;
    }

    /**
     * Sets the camera at once, unlike the real map, which moves it over an animation.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update.position;
    }

    /**
     * Null until a camera is moved, unlike the real map, which always reports its current camera.
     */
    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /** The markers now on the map. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Plays a user's tap on the map at latLng. */
    public void clickMap(LatLng latLng) {
        if (mMapClickListener != null) mMapClickListener.onMapClick(latLng);
    }

    /**
     * Plays a user's tap on a marker; unless the listener consumes it, returns the info window
     * the adapter builds for it (null without one).
     */
    public View clickMarker(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) return null;
        if (mInfoWindowAdapter == null) return null;
        View window = mInfoWindowAdapter.getInfoWindow(marker);
        return window != null ? window : mInfoWindowAdapter.getInfoContents(marker);
    }
}
