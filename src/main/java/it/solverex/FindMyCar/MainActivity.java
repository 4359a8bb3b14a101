/*
 * Remembers one parked position in the private "data" preferences and walks the user back to it on
 * a map. A single button changes mode according to its label text: grey detecting (disabled), blue
 * remember, red find, and info once a route has loaded. plotMarkers chooses a location provider,
 * replays its last fix into onLocationChanged and registers for updates, while onStatusChanged
 * records the status that gates saving and finding. Finding clears the map, frames car and person
 * markers, requests a walking route through MyRequestJson and draws each step, keeping the raw
 * JSON for DirectionList. Timer_GPS warns when the status stays OUT_OF_SERVICE for 45 seconds, and
 * mMap stays null until onMapReady runs.
 */
package it.solverex.FindMyCar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {
    /**
     * The user's current position. The FIND branch sets both to 0 and reads a latitude still at 0
     * after plotMarkers as no fix, so a fix lying exactly on the equator is treated the same way.
     */
    double latitude = 0, longitude = 0;
    Button button;
    GoogleMap mMap;
    /**
     * The parked position, parsed from preferences when FIND runs. It is the destination of the
     * directions URL.
     */
    double car_latitude, car_longitude;
    LocationManager locationManager;
    /**
     * The saved latitude string as read at start. Null or empty means nothing is parked.
     */
    String share_empty;
    SharedPreferences preferences;
    /**
     * Last status from onStatusChanged. It starts at OUT_OF_SERVICE, so until a provider reports
     * another status the app acts as if there is no GPS signal.
     */
    int GPS_STATUS = LocationProvider.OUT_OF_SERVICE;
    ImageView forget;
    /**
     * Replaced by a new 45 second countdown on every retry and every forget, so callers must go
     * through this field rather than keep their own reference.
     */
    private Timer_GPS timer_gps;
    View header;
    /**
     * The last directions response, empty until a route loads. The info mode opens DirectionList
     * only when this is non-empty.
     */
    String jsonGoogleMap = "";
    /**
     * Car and person markers from the last FIND. onResume reframes the camera on them while in
     * info mode.
     */
    ArrayList<Marker> listcoord = new ArrayList<Marker>();
    TextView title;
    private AdView mAdView;
    /**
     * Shown while the directions request runs and dismissed only in the success callback.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without Play services there is no map or ad, so the activity ends before any layout is
        // set. isGooglePlayServicesAvailable has already shown the error dialog.
        if (!isGooglePlayServicesAvailable()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        button = findViewById(R.id.button);
        header = findViewById(R.id.header);
        title = findViewById(R.id.tw_title);
        forget = findViewById(R.id.imageView2);
        dialog = new ProgressDialog(this);
        // 45000 ms in total with a tick every 1000 ms, so GPS_STATUS is checked about 45 times
        // before onFinish.
        timer_gps = new Timer_GPS(45000, 1000);
        timer_gps.start();
        dialog_iniziale();
        check_forget();

        preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        share_empty = preferences.getString("latitude", null);
        // Both branches call initialize, which first sets the grey layout. Only when a position is
        // saved does layoutRedFindMyCar then override it with FIND mode. The null test comes
        // first, so equals is reached only on a non-null string.
        if (preferences.getString("latitude", null) == null || share_empty.equals("")) {
            initialize();
        } else {
            initialize();
            layoutRedFindMyCar();
            ((ImageView) findViewById(R.id.imageView)).setImageResource(R.mipmap.directions);
        }

        forget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored when nothing is saved, which matches the half-transparent icon
                // set by check_forget.
                if (preferences.getString("latitude", null) != null) {
                    forget();
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The mode is chosen by comparing the label with string resources, so those
                // strings must stay distinct from each other.
                if (button.getText().equals(getResources().getString(R.string.REMEMBER_BUTTON_MSG))) {
                    // Saving needs a provider status other than OUT_OF_SERVICE, so a stale fix is
                    // not stored while the signal is out.
                    if (GPS_STATUS == LocationProvider.OUT_OF_SERVICE) {
                        gpsStatusZero();
                    } else {
                        // commit writes synchronously, so check_forget and a later FIND see the
                        // new keys at once.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("latitude", String.valueOf(latitude));
                        editor.putString("longitude", String.valueOf(longitude));
                        editor.commit();
                        try {
                            // Updates stop so the saved coordinates in latitude and longitude are
                            // not overwritten before the delayed marker below uses them. The
                            // SecurityException is ignored.
                            locationManager.removeUpdates(MainActivity.this);
                        } catch (SecurityException e) {
                        }
                        layoutPositionSaved();
                        // The disabled confirmation stays on screen for 2500 ms. After that the
                        // button switches to FIND mode and the car marker is drawn at the saved
                        // position.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                check_forget();
                                layoutRedFindMyCar();
                                LatLng latlng_car = new LatLng(latitude, longitude);
                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(latlng_car)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
                                mMap.addMarker(markerOptions);
                            }
                        }, 2500);
                    }

                } else if (button.getText().equals(getResources().getString(R.string.info))) {
                    // The extra key is the package name plus ".json", which DirectionList has to
                    // use as well.
                    if (!jsonGoogleMap.equalsIgnoreCase("")) {
                        Intent intent = new Intent(MainActivity.this, DirectionList.class);
                        String EXTRA_MESSAGE = getPackageName() + ".json";
                        intent.putExtra(EXTRA_MESSAGE, jsonGoogleMap);
                        startActivity(intent);
                    }
                } else if (button.getText().equals(getResources().getString(R.string.FIND_BUTTON_MSG))) {
                    // Zeroing first means a non-zero latitude after plotMarkers can only come from
                    // a last-known fix delivered synchronously through onLocationChanged. With no
                    // fix the tap does nothing.
                    latitude = 0;
                    longitude = 0;
                    plotMarkers();
                    if (latitude != 0) {
                        if (GPS_STATUS == LocationProvider.OUT_OF_SERVICE) {
                            gpsStatusZero();
                        } else {
                            // Clears earlier markers and polylines so repeated FIND taps do not
                            // stack routes.
                            mMap.clear();
                            listcoord.clear();
                            try {
                                locationManager.removeUpdates(MainActivity.this);
                            } catch (SecurityException e) {
                            }
                            SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
                            car_latitude = Double.parseDouble(prefs.getString("latitude", null));
                            car_longitude = Double.parseDouble(prefs.getString("longitude", null));

                            LatLng latlng_car = new LatLng(car_latitude, car_longitude);
                            LatLng latlng_person = new LatLng(latitude, longitude);
                            MarkerOptions markerOptions_car = new MarkerOptions()
                                    .position(latlng_car)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
                            Marker mark_car = mMap.addMarker(markerOptions_car);
                            MarkerOptions markerOptions_person = new MarkerOptions()
                                    .position(latlng_person)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.nopixel));
                            Marker mark_person = mMap.addMarker(markerOptions_person);
                            listcoord.add(mark_car);
                            listcoord.add(mark_person);

                            // Frames both points before the route request, and the route is drawn
                            // over that view when the response arrives.
                            zoomToFitLatLongs(listcoord);
                            String url = getMapsApiDirectionsUrl();
                            downloadMapsParams(url);
                        }
                    }
                }

            }
        });
    }

    /**
     * Red, disabled confirmation state. Its label is a literal rather than a resource, so it
     * matches no mode in the click handler.
     */
    void layoutPositionSaved() {
        button.setEnabled(false);
        // ContextCompat.getColor is used on API 23 and later, and Resources.getColor below that.
        // The same choice appears in each layout method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.red));
            header.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.red));
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.red));
            header.setBackgroundColor(getResources().getColor(R.color.red));
        }
        title.setText(getResources().getString(R.string.app_name));
        button.setText("Posizione salvata correttamente");
    }

    /**
     * Red, enabled FIND mode, shown whenever a position is stored.
     */
    void layoutRedFindMyCar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.red));
            header.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.red));
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.red));
            header.setBackgroundColor(getResources().getColor(R.color.red));
        }
        button.setText(getResources().getString(R.string.FIND_BUTTON_MSG));
        title.setText(getResources().getString(R.string.app_name));
        button.setEnabled(true);
    }

    /**
     * Grey, disabled waiting state. onLocationChanged leaves it for remember mode only when the
     * label is DETECT and the status is not OUT_OF_SERVICE.
     */
    void layoutDetectedPosition() {
        button.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
            header.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.gray));
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.gray));
            header.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        button.setText(getResources().getString(R.string.DETECT_BUTTON_MSG));
    }

    /**
     * Blue, enabled mode whose tap saves the current position.
     */
    void layoutRememberPosition() {
        button.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.blue));
            header.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.blue));
        } else {
            button.setBackgroundColor(getResources().getColor(R.color.blue));
            header.setBackgroundColor(getResources().getColor(R.color.blue));
        }
        button.setText(getResources().getString(R.string.REMEMBER_BUTTON_MSG));

    }

    /**
     * Retry prompt for a missing signal. The dialog cannot be cancelled, so retry is the only way
     * out: it stops the timer and updates, starts a fresh 45 second timer and registers again
     * through plotMarkers.
     */
    void gpsStatusZero() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getResources().getString(R.string.WARNING_MSG));
        builder.setMessage(getResources().getString(R.string.GPS_NOT_FOUND_MSG))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.RETRY_MSG),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                timer_gps.cancel();
                                try {
                                    locationManager.removeUpdates(MainActivity.this);
                                } catch (SecurityException e) {
                                }
                                timer_gps = new Timer_GPS(45000, 1000);
                                timer_gps.start();
                                plotMarkers();
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }

    /**
     * Fits the camera to every marker's position using a 450 by 450 pixel box with no padding.
     * LatLngBounds.Builder.build fails on an empty list, so at least one marker is required.
     */
    public void zoomToFitLatLongs(ArrayList<Marker> listcoord) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker coord : listcoord) {
            builder.include(coord.getPosition());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 450, 450, 0);
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Without an active network connection it shows alertNoConnection, whose button calls
     * initialize again. Above API 22 all three permissions are checked. When any is missing, the
     * request is made and addMarkerMap runs at once without waiting for the answer, and the
     * SecurityException catches further down absorb a missing grant.
     */
    void initialize() {
        layoutDetectedPosition();
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    addMarkerMap();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                    addMarkerMap();
                }
            } else {
                addMarkerMap();
            }
        } else
            alertNoConnection();
    }

    /**
     * getMapAsync later calls onMapReady. Until then mMap is null, which onLocationChanged checks.
     */
    void addMarkerMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googleMap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        try {
            // Now that mMap is set, plotMarkers can deliver a first fix that moves the camera.
            mMap.setMyLocationEnabled(true);
            plotMarkers();
        } catch (SecurityException e) {
            Log.d("MAP EXCEPTION", "Map Security exception");
        }
    }

    /**
     * Runs only while the network provider is enabled; otherwise it shows the settings dialog.
     * getBestProvider with enabledOnly true picks among enabled providers, and a null result does
     * nothing. The last known fix is passed through first so a caller sees a position
     * synchronously. Updates then follow every 20000 ms with no minimum distance. locationManager
     * is reassigned on each call, and onPause relies on it.
     */
    private void plotMarkers() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showSettingsAlert();
            Log.e("TAG", "network location provider not enabled");
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                    locationManager.requestLocationUpdates(provider, 20000, 0, MainActivity.this);
                } catch (SecurityException ex) {
                }
            }
        }
    }


    /**
     * The icon is half transparent when no latitude is saved and fully opaque otherwise.
     */
    public void check_forget() {
        SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
        if (prefs.getString("latitude", null) == null) {
            forget.setAlpha(0.5f);
        } else {
            forget.setAlpha(1f);
        }

    }

    public void alertNoConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button is handled. Retrying runs initialize, which shows this
                // dialog again while the connection is still down.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        initialize();
                        break;
                }
            }
        };
        String attention = getString(R.string.attention);
        String no_connection = getString(R.string.no_connection);
        String update = getString(R.string.update);
        builder.setTitle(attention);
        builder.setMessage(no_connection).setPositiveButton(update, dialogClickListener).show();
    }

    public void showSettingsAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_alertsetting_gps);
        alertDialog.setMessage(R.string.message_alert_gps_enabled);
        alertDialog.setPositiveButton(R.string.btn_settings_alertgps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings. onResume runs plotMarkers again when the
                // user comes back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.choose_cancel_alert, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        alertDialog.show();
    }


    @Override
    public void onLocationChanged(Location location) {
        // Ignored while the network provider is off, for a null location, or before the map is
        // ready.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (location == null || mMap == null) {
                return;
            }
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            LatLng latlng = new LatLng(latitude, longitude);
            // In info mode the camera is left alone so the framed route stays in view. Otherwise
            // it centres on the fix at zoom 16.
            if (!button.getText().equals(getResources().getString(R.string.info))) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
            }
            // With status OUT_OF_SERVICE the grey layout is forced unless FIND or info is showing.
            // Otherwise a DETECT label becomes remember mode. For example, with status AVAILABLE
            // and label DETECT the button turns blue and the location icon is set.
            if (GPS_STATUS == LocationProvider.OUT_OF_SERVICE) {
                if (!button.getText().equals(getResources().getString(R.string.FIND_BUTTON_MSG))
                        && !button.getText().equals(getResources().getString(R.string.info))) {
                    layoutDetectedPosition();
                }
            } else {
                if (button.getText().equals(getResources().getString(R.string.DETECT_BUTTON_MSG))) {
                    layoutRememberPosition();
                    ((ImageView) findViewById(R.id.imageView)).setImageResource(R.mipmap.location);
                }
            }
        }

    }

    /**
     * OUT_OF_SERVICE forces the grey layout in every mode, including FIND and info.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The layout changes before the new status is stored. Saving and FIND read GPS_STATUS
        // later.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            layoutDetectedPosition();
        }
        GPS_STATUS = status;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Fires for any provider that is switched off, not only the network provider.
        showSettingsAlert();
    }

    /**
     * Fires at most once per run: each tick cancels it as soon as GPS_STATUS leaves OUT_OF_SERVICE, so
     * onFinish then never runs.
     */
    public class Timer_GPS extends CountDownTimer {

        public Timer_GPS(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The retry button builds and starts a new timer, then registers updates again.
            if (GPS_STATUS == LocationProvider.OUT_OF_SERVICE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getResources().getString(R.string.WARNING_MSG));
                builder.setMessage(getResources().getString(R.string.GPS_NOT_FOUND_MSG))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.RETRY_MSG),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        timer_gps = new Timer_GPS(45000, 1000);
                                        timer_gps.start();
                                        dialog.cancel();
                                        plotMarkers();
                                    }
                                });
                builder.create().show();
            } else {
                timer_gps.cancel();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Runs every 1000 ms until the 45000 ms run ends.
            if (GPS_STATUS != LocationProvider.OUT_OF_SERVICE) {
                timer_gps.cancel();
            }
        }
    }


    /**
     * Shown at each start until the user picks the "no show more" button, which stores dialog=1.
     * The other button only closes the dialog.
     */
    private void dialog_iniziale() {
        SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
        int dialog_show = settings.getInt("dialog", 0);
        if (dialog_show == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.WARNING_MSG));
            builder.setMessage(getResources().getString(R.string.ACCURACY_MSG))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.NOSHOWMORE_MSG),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putInt("dialog", 1);
                                    ed.commit();

                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.IUNDERSTAND_MSG),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            builder.create().show();
        }
    }


    public void forget() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SURE_TITLE_ALERT_MSG));
        builder.setMessage(getResources().getString(R.string.SURE_MSG_ALERT))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.FORGET_BUTTON_ACTION),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
                                // The two keys are removed with separate commits. check_forget
                                // below tests only the latitude key.
                                prefs.edit().remove("latitude").commit();
                                prefs.edit().remove("longitude").commit();
                                layoutDetectedPosition();
                                ((ImageView) findViewById(R.id.imageView)).setImageResource(R.mipmap.location);
                                // Zeroed so no stale position can be saved before a new fix
                                // arrives.
                                latitude = 0;
                                longitude = 0;
                                // Without a network at start the map never loaded.
                                if (mMap != null) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14));
                                    mMap.clear();
                                }
                                // The old countdown is cancelled before its replacement starts, so
                                // only one warning can fire.
                                timer_gps.cancel();
                                timer_gps = new Timer_GPS(45000, 1000);
                                timer_gps.start();
                                plotMarkers();
                                check_forget();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.NO_MSG),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }


    /**
     * Origin is the user's position and destination is the car, with walking mode and alternatives
     * requested. For example, a user at 45.0,9.0 and a car at 45.1,9.2 give
     * "?origin=45.0,9.0&destination=45.1,9.2&sensor=false&mode=walking&alternatives=true". The
     * language parameter is added only when the default locale's display language equals
     * "italiano".
     */
    private String getMapsApiDirectionsUrl() {
        StringBuilder urlString = new StringBuilder();
        urlString.append("https://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double.toString(latitude));
        urlString.append(",");
        urlString.append(Double.toString(longitude));

        urlString.append("&destination=");// to
        urlString.append(Double.toString(car_latitude));
        urlString.append(",");
        urlString.append(Double.toString(car_longitude));

        urlString.append("&sensor=false&mode=walking&alternatives=true");
        String language = Locale.getDefault().getDisplayLanguage();
        if (language.equalsIgnoreCase("italiano")) {
            urlString.append("&language=it");
        }
        return urlString.toString();
    }

    /**
     * The dialog cannot be cancelled and is dismissed only from onSuccessResponse, after the route
     * is drawn.
     */
    void downloadMapsParams(String url) {
        dialog.setMessage("Attendere! Caricamento mappa...");
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
        MyRequestJson json_req = new MyRequestJson(this);
        json_req.requestJson(url, new MyRequestJson.VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {
                prendiValoriMaps(result);
                dialog.dismiss();
            }

        });
    }

    public void prendiValoriMaps(String json_string) {
        // Stored before parsing, so info can show DirectionList even if parsing fails later.
        jsonGoogleMap = json_string;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json_string);
            // Only the first route and its first leg are used, even though alternatives are
            // requested. An empty array throws JSONException, which leaves the label unchanged.
            JSONObject route = jsonObj.getJSONArray("routes").getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            String dist = leg.getJSONObject("distance").getString("text");
            String dur = leg.getJSONObject("duration").getString("text");
            // For example, a leg of "1.2 km" and "15 min" gives the title app_name + " (1.2 km/15
            // min)".
            title.setText(getResources().getString(R.string.app_name) + " (" + dist + "/" + dur + ")");

            JSONArray steps = leg.getJSONArray("steps");
            for (int indice = 0; indice < steps.length(); indice++) {
                JSONObject passo = steps.getJSONObject(indice);
                JSONObject start_location = passo.getJSONObject("start_location");
                double start_lat = Double.parseDouble(start_location.getString("lat"));
                double start_lng = Double.parseDouble(start_location.getString("lng"));
                JSONObject end_location = passo.getJSONObject("end_location");
                double end_lat = Double.parseDouble(end_location.getString("lat"));
                double end_lng = Double.parseDouble(end_location.getString("lng"));

                // Each step is drawn as one straight segment from its start to its end point, so
                // the line does not follow bends within a step.
                mMap.addPolyline(new PolylineOptions()
                        .geodesic(true)
                        .color(Color.RED)
                        .width(7)
                        .add(new LatLng(start_lat, start_lng))
                        .add(new LatLng(end_lat, end_lng)));

            }
            // Info mode is set only after every step has parsed and been drawn.
            button.setEnabled(true);
            button.setText(getResources().getString(R.string.info));
        } catch (JSONException e) {

        }
    }

    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            // Google Play services was not available for some reason.
            // resultCode holds the error code.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again for the updates that onPause removed. This also runs right after
        // onCreate, before the map is ready, when onLocationChanged returns early.
        plotMarkers();
        if (button.getText().equals(getResources().getString(R.string.info))) {
            // In info mode listcoord holds the car and person markers from the last FIND, so the
            // bounds are never empty.
            zoomToFitLatLongs(listcoord);
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        try {
            // Stops updates while in the background. locationManager was set by the plotMarkers
            // call in onResume.
            locationManager.removeUpdates(this);
        } catch (SecurityException x) {
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // A countdown left running would show its dialog on the destroyed activity.
        if (timer_gps != null) {
            timer_gps.cancel();
        }
        super.onDestroy();
    }
}
