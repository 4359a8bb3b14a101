package it.solverex.FindMyCar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import directions.DirectionsServer;

import java.net.InetAddress;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The app's start: launches MainActivity from the manifest's launcher intent under Robolectric
 * and prints what its screen shows. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** The user answers the app's permission request with "allow". */
    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The phone's location setting is on, with both providers. */
    static void locationOn() {
        ShadowLocationManager location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the directions stand-in once, points the JVM's HTTPS proxy at it and trusts it. */
    static synchronized void directionsServer() throws Exception {
        if (System.getProperty("https.proxyPort") == null) {
            System.setProperty("https.proxyPort", String.valueOf(DirectionsServer.start()));
            System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            HttpsURLConnection.setDefaultSSLSocketFactory(DirectionsServer.clientSockets());
        }
    }

    /** The device reports a fix from its GPS. */
    static void fix(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude));
        idle();
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A fix with a nonzero GPS status, which Android 10 and up no longer reports itself. */
    static MainActivity tracking(MainActivity activity, double latitude, double longitude) {
        activity.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        fix(latitude, longitude);
        return activity;
    }

    static void storeCar(double latitude, double longitude) {
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString("latitude", String.valueOf(latitude)).putString("longitude", String.valueOf(longitude)).commit();
    }

    /** A stored car, a fresh fix with a GPS signal, and a tap on FIND answered by the stand-in. */
    static ActivityController<MainActivity> find() throws Exception {
        directionsServer();
        storeCar(45.0, 9.0);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = tracking(controller.get(), 45.01, 9.01);
        activity.button.performClick();
        awaitAnswer(activity);
        return controller;
    }

    /** Waits, in real time, for the directions answer to come back through Volley. */
    static void awaitAnswer(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.dialog.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper's clock. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static DirectionList openList(Intent intent) {
        return Robolectric.buildActivity(DirectionList.class, intent).setup().get();
    }

    static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String screen(MainActivity activity) {
        Dialog dialog = openDialog();
        String shown = dialog instanceof AlertDialog
                ? shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage() : "none";
        return activity.title.getText() + " | button: " + activity.button.getText() + " | dialog: " + shown
                + (activity.mMap == null ? "" : " | map: " + activity.mMap.markers.size() + " markers, " + activity.mMap.polylines.size() + " lines");
    }

    /**
     * Starts the app on a phone with location on and allowed. Given -Dcar=LAT,LNG, the car is
     * remembered there; given -Dhere=LAT,LNG as well, the walk back to it is asked for and listed.
     */
    @Test
    public void start() throws Exception {
        allowLocation();
        locationOn();
        directionsServer();
        MainActivity activity = launch().get();
        System.out.println(screen(activity));
        String car = System.getProperty("car");
        String here = System.getProperty("here");
        if (car != null) {
            openDialog().cancel();
            tracking(activity, Double.parseDouble(car.split(",")[0]), Double.parseDouble(car.split(",")[1]));
            activity.button.performClick();
            System.out.println(screen(activity));
            later(2500);
            System.out.println(screen(activity));
        }
        if (car != null && here != null) {
            fix(Double.parseDouble(here.split(",")[0]), Double.parseDouble(here.split(",")[1]));
            activity.button.performClick();
            awaitAnswer(activity);
            System.out.println(screen(activity));
            activity.button.performClick();
            DirectionList list = openList(shadowOf(activity).getNextStartedActivity());
            System.out.println(list.txt.getText());
            for (int i = 0; i < list.listView.getAdapter().getCount(); i++) {
                View row = list.listView.getAdapter().getView(i, null, null);
                System.out.println(((TextView) row.findViewById(R.id.textDirectionNumber)).getText() + " "
                        + ((TextView) row.findViewById(R.id.textDirectionList)).getText());
            }
        }
    }
}
