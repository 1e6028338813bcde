/*
 * Lets the user pick a delivery point on a map and save it as an address. Once the fine location
 * permission is granted, the map loads, the camera moves once to the device's location, and
 * location updates keep myLocation current. Tapping the map places a single marker and opens a
 * dialog whose address field is filled in by reverse geocoding off the main thread. Confirming
 * posts the address with the marker's coordinates, using the stored token, and the fragment goes
 * back on success. The geocoding and saving requests share one CompositeSubscription, and the
 * location listener, the subscriptions and the MapView are released in onDestroyView.
 */
package kz.soltavik.app.paybay.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

import io.paperdb.Paper;

import java.util.Locale;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SelectAdressFragment extends Fragment implements OnMapReadyCallback {

    private Toolbar mToolbar;
    private MapView mMapView;

    private GoogleMap mMap;
    private Location currentLocation;
    /**
     * Marker from the latest map tap; mMap.clear() removes the previous one before it is replaced.
     */
    private Marker myLocateMarker;
    private LatLng myLocation;
    private AlertDialog mDialog = null;


    /**
     * Ties each permission request to its result in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1234;
    /**
     * Counts location fixes drawn so far; only the first one moves the camera, so later fixes do
     * not pull the view away from where the user has panned.
     */
    private int drawerCounter = 0;

    private CompositeSubscription mSubscription;

    private String token;

    /**
     * Kept as a field so that onDestroyView can unregister it; it stays null if the map never
     * became ready.
     */
    private LocationListener listener;

    private void initViews(View view) {
        mSubscription = new CompositeSubscription();
        mToolbar = view.findViewById(R.id.toolbar);

        // Paper must be initialised before the book is read; the token is whatever was stored
        // under the key "token".
        Paper.init(getContext());
        token = Paper.book().read("token");

        mMapView = view.findViewById(R.id.map);
        if (mMapView != null) {
            // The MapView is driven by hand here: created and resumed at once, and destroyed in
            // onDestroyView.
            mMapView.onCreate(null);
            mMapView.onResume();
            // The map is loaded only with permission; without it, onRequestPermissionsResult calls
            // getMapAsync after the user grants it.
            if (checkPermission()) {
                mMapView.getMapAsync(this);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_adress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            initViews(view);
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationOnClickListener(v -> {
                getActivity().onBackPressed();
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            switch (requestCode) {
                case LOCATION_PERMISSION_REQUEST_CODE: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mMapView.getMapAsync(this);
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // A denial asks again only while the system still shows the prompt.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                    }
                    break;
                }

                default: {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Checked again because getLastKnownLocation and requestLocationUpdates below need the
            // permission.
            if (checkPermission()) {
                mMap = googleMap;
                MapsInitializer.initialize(getContext());
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMinZoomPreference(12);
                // Each tap clears the map, so only one marker is shown, and opens the address
                // dialog for that point.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        mMap.clear();
                        MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(latLng.latitude, latLng.longitude))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.selected_icon_map));
                        myLocateMarker = mMap.addMarker(options);
                        onClickedLoc(myLocateMarker);
                    }
                });
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // The best provider that is currently enabled, chosen with default criteria.
                String provider = locationManager.getBestProvider(new Criteria(), true);
                // With every provider switched off, the passive one still takes later fixes.
                if (provider == null) provider = LocationManager.PASSIVE_PROVIDER;
                Location location = locationManager.getLastKnownLocation(provider);

                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                        drawLocation(location);
                        currentLocation = location;

                        myLocation = new LatLng(location.getLatitude(),
                                location.getLongitude());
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
                // The chosen provider reports at most every 20000 ms, while GPS and network report
                // as often as they can. All three feed the same listener, which onDestroyView
                // removes with a single call.
                locationManager.requestLocationUpdates(provider, 20000, 0, listener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);

                if (location != null) {
                    drawLocation(location);
                } else {
                    // Without a known location the camera starts at a fixed point.
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(new LatLng(43.23223, 76.937758))
                            .build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Updates myLocation from the fix, and on the first call only, animates the camera to that
     * point at zoom 16.
     */
    private void drawLocation(Location location) {
        try {
            LatLng latLng = new LatLng(location.getLatitude(),
                    location.getLongitude());
            myLocation = new LatLng(location.getLatitude(),
                    location.getLongitude());

            if (drawerCounter == 0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
                mMap.animateCamera(cameraUpdate);
            }
            drawerCounter++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkPermission() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void onClickedLoc(Marker myLocateMarker) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The dialog is not cancelable, so only its two buttons close it. mDialog is replaced
            // on every tap.
            View mView = getLayoutInflater().inflate(R.layout.add_address_from_map, null);
            Button mCancel = mView.findViewById(R.id.map_cancel);
            Button mAdd = mView.findViewById(R.id.map_add);
            EditText addressEdt = mView.findViewById(R.id.map_address_edt);
            EditText entranceEdt = mView.findViewById(R.id.map_podiezd_edt);
            EditText apartmentEdt = mView.findViewById(R.id.map_kv_edt);
            builder.setCancelable(false);
            builder.setView(mView);
            mDialog = builder.create();
            mDialog.show();

            Locale mLocale = new Locale("ru", "RU");
            Geocoder geocoder = new Geocoder(getContext(), mLocale);

            // The coordinates are fixed here so that the geocoder and the save request both use
            // the tapped point.
            final double latitude = myLocateMarker.getPosition().latitude;
            final double longitude = myLocateMarker.getPosition().longitude;

            // The lookup goes over the network, so it runs off the main thread and fills the field
            // when it returns.
            mSubscription.add(Observable.fromCallable(() -> geocoder.getFromLocation(latitude, longitude, 1))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> {
                        // When the geocoder finds nothing, the field stays empty for the user to fill.
                        if (addresses != null && !addresses.isEmpty())
                            addressEdt.setText(addresses.get(0).getAddressLine(0).split(",")[0]);
                    }, Throwable::printStackTrace));

            mCancel.setOnClickListener(view -> {
                mDialog.cancel();
            });

            // The address is required, while entrance and apartment may be empty. The dialog
            // closes as soon as the request is sent, before the server replies. An empty address
            // shows a toast and leaves the dialog open.
            mAdd.setOnClickListener((View view) -> {
                String address = addressEdt.getText().toString();
                String apartment = apartmentEdt.getText().toString();

                if (!TextUtils.isEmpty(address)) {
                    addAddress(address, entranceEdt.getText().toString(), apartment, latitude, longitude);
                    mDialog.cancel();
                } else {
                    Toast.makeText(getContext(), "Заполните Адрес", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addAddress(String street, String entrance, String apartment, double latitude, double longitude) {
        try {
            // The authorized client sends the city text, the coordinates, the entrance, the
            // apartment, the street, and an empty string as its last argument. The reply is
            // handled on the main thread.
            mSubscription.add(NetworkUtil.getRetrofit(token).setAdress("Алматы",
                    latitude, longitude, entrance, apartment, street, "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleResponseAddress, this::handleErrorAddress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null address in the reply counts as success and leaves the screen; otherwise an error
     * toast is shown and the map stays open for another try.
     */
    private void handleResponseAddress(Response response) {
        try {
            if (response.getAdress() != null) {
                Toast.makeText(getContext(), "Ваш адрес удачно добавлен!", Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } else {
                Toast.makeText(getContext(), "Произошла ошибка. Повторите попытку", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrorAddress(Throwable error) {
        try {
            error.printStackTrace();
            Toast.makeText(getContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing drops a pending geocoding lookup or save request.
        mSubscription.clear();
        // The listener is null when onMapReady never ran, and removing it then is skipped.
        if (listener != null)
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        mMapView.onDestroy();
    }

}
