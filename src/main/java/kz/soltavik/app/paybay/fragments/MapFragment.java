/*
 * Shows a map of shop locations and follows the device's position. Once fine-location permission
 * is held, initViews or onRequestPermissionsResult starts both the async map load and a network
 * fetch of shop addresses, and the two can finish in either order. Parsed shops are stored in
 * listShops. handleResponseShops also adds each one to the map if the map already exists, and
 * otherwise onMapReady draws the stored list. onMapReady then configures the map and registers
 * location listeners that move the camera. onDestroyView cancels the fetch, removes the listeners
 * and destroys the map view.
 */
package kz.soltavik.app.paybay.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.models.Address;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * MapView needs its lifecycle calls forwarded by hand: initViews sends onCreate and onResume,
     * and onDestroyView sends onDestroy.
     */
    private MapView mMapView;

    /**
     * Null until onMapReady runs with permission held, which is why handleResponseShops checks it
     * before adding a marker.
     */
    private GoogleMap mMap;

    /**
     * Holds the shop fetch so onDestroyView can unsubscribe it and no reply is handled after the
     * view is gone.
     */
    private CompositeSubscription mSubscription;

    /**
     * Marker options for every parsed shop, kept so drawShops can draw them again in onMapReady or
     * after a map click clears the map.
     */
    private List<MarkerOptions> listShops;

    private LatLng myLocation;

    /**
     * The last fix given to the location listener, which isItSameLocation compares against.
     */
    private Location currentLocation;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1234;

    /**
     * Counts drawLocation calls. Only the call made while it is 0 moves the camera, so later fixes
     * through drawLocation leave the camera alone.
     */
    private int drawerCounter=0;

    private boolean isFirst = true;

    private LocationListener locationListener;


    public MapFragment() {

    }

    private void initViews(View view) {
        try {
            mMapView = view.findViewById(R.id.map);
            listShops = new ArrayList<>();
            mSubscription = new CompositeSubscription();
            if (mMapView != null) {
                // MapView does not draw unless these lifecycle calls are forwarded; passing null
                // restores no saved map state.
                mMapView.onCreate(null);
                mMapView.onResume();

                // Without permission, the map load and the shop fetch wait for
                // onRequestPermissionsResult.
                if (!(checkPermission())) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                } else {
                    mMapView.getMapAsync(this);
                    getShops();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // An empty result array means the request was cancelled, and it is handled like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mMapView.getMapAsync(this);
                    getShops();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A denial asks again only while the system still shows the prompt, so a
                    // final denial ends the requests.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
                }
                break;
            }
            default:
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                break;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {
            if (checkPermission()) {
                mMap = googleMap;
                // Initializes the Maps API before BitmapDescriptorFactory builds marker icons in
                // the listeners below.
                MapsInitializer.initialize(Objects.requireNonNull(getContext()));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The camera can't zoom out beyond level 8.
                mMap.setMinZoomPreference(8);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                // Shops that arrived before the map are drawn now.
                drawShops();
                mMap.setOnMapClickListener(latLng -> {
                    // Redrawing from listShops resets any marker switched to the selected icon,
                    // because the stored options still carry the normal icon.
                    mMap.clear();
                    drawShops();
                });
                mMap.setOnMarkerClickListener(marker -> {
                    marker.setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.selected_icon_map));
                    // Returning false keeps the map's default handling, so the info window still
                    // opens and the camera centres on the marker.
                    return false;
                });

                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Returning null makes the map use its default window frame and call
                        // getInfoContents for the inner view.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        View view = ((LayoutInflater) Objects.requireNonNull(getContext())
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.map_shop_view, null);

                        TextView address = view.findViewById(R.id.shop_address);

                        // The title is the street and house number set in handleResponseShops.
                        address.setText(marker.getTitle());
                        return view;
                    }
                });
                // Get LocationManager object from System Service LOCATION_SERVICE
                LocationManager locationManager = (LocationManager) Objects
                        .requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);

                // Create a criteria object to retrieve provider
                Criteria criteria = new Criteria();

                // Get the name of the best provider
                String provider = locationManager.getBestProvider(criteria, true);
                // With every provider switched off, the passive one still takes later fixes.
                if (provider == null) provider = LocationManager.PASSIVE_PROVIDER;

                // Get last known location
                Location location = locationManager.getLastKnownLocation(provider);

                // All three registrations below share this one listener, so fixes from any
                // provider run the same code, and one removeUpdates call in onDestroyView removes
                // them all.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        drawLocation(location);

                        // Create a LatLng object for the current location
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        currentLocation = location;
                        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        if (!isItSameLocation(location)) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                            mMap.animateCamera(cameraUpdate);
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };
                // The best provider sends a fix at most every 20 seconds, while GPS and network
                // are asked with no time or distance limit. An exception from any of these calls,
                // such as a provider the device lacks, lands in the catch below and skips the
                // camera move that follows them.
                locationManager.requestLocationUpdates(provider, 20000, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                // A stored fix goes through drawLocation, which uses up that method's one camera
                // move.
                if (location != null) {

                    drawLocation(location);
                } else {
                    // No known location: move the camera to a default position
                    LatLng coordinate = new LatLng(49.8236447, 72.88879);

                    // No zoom is given here, unlike the zoom 14 used when a real fix is known.
                    CameraPosition defaultPosition = CameraPosition.builder().target(coordinate).build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(defaultPosition));
                }

            } else {
                // Without permission, the map stays unconfigured and permission is asked for
                // again.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two fixes count as the same place when both latitude and longitude differ by at most 10
     * degrees. For example, a change of 3 in latitude and 12 in longitude counts as a different
     * place.
     */
    private boolean isItSameLocation(Location location) {
        return Math.abs(location.getLatitude() - currentLocation.getLatitude()) <= 10 && Math.abs(location.getLongitude() - currentLocation.getLongitude()) <= 10;
    }

    private void drawLocation(Location location) {
        try {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            // Whether the first call comes from the last known location or from the listener, only
            // that call zooms the camera to 14.
            if (drawerCounter == 0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                mMap.animateCamera(cameraUpdate);
            }

            ++drawerCounter;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean checkPermission() {
        // Checks this app's fine-location grant. getContext must be non-null, so a call made while
        // detached throws.
        return Objects.requireNonNull(getContext()).checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs mMap to be set. It adds a new marker for each stored option without removing old ones,
     * so callers use it on a fresh map or right after clear.
     */
    private void drawShops() {
        for (int i = 0; i < listShops.size(); i++) {
            mMap.addMarker(listShops.get(i));

        }
    }

    /**
     * The request runs on the IO scheduler, and both callbacks run on the main thread, where the
     * map can be changed and a Toast shown.
     */
    private void getShops() {
        try {
            mSubscription.add(NetworkUtil.getRetrofit()
                    .getShopAdresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleResponseShops, this::handleErrorShops));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Coordinates arrive as strings. A bad value throws during the loop, and shops after it are
     * skipped. If the reply arrives before onMapReady, onMapReady draws the stored shops.
     */
    private void handleResponseShops(Response response) {
        try {
            List<Address> listAdr = response.getUserAdresses();
            if (listAdr != null) {
                for (int i = 0; i < listAdr.size(); i++) {
                    MarkerOptions marker = new MarkerOptions().position(new LatLng(Double.valueOf(listAdr.get(i).getCoordinates().getLat()), Double.valueOf((listAdr.get(i).getCoordinates().getLng())))).title(listAdr.get(i).getStreet() + " " + listAdr.get(i).getHouseNum()).icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.icon_map));
                    listShops.add(marker);
                    // The option is stored whether or not the map exists, so later redraws still
                    // include this shop.
                    if (mMap != null) mMap.addMarker(marker);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handleErrorShops(Throwable error) {
        // Shows the error's message as a short Toast; no retry is made.
        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a fetch still in flight so its callbacks don't run against a destroyed view.
        mSubscription.clear();
        // The listener exists only if onMapReady got as far as creating it.
        if (locationListener != null)
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        mMapView.onDestroy();
    }


}
