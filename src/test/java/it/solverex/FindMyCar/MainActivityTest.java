/*
 * Drives MainActivity under Robolectric through its main paths: the first-start accuracy warning,
 * the detect, remember and find layouts, the network and location-setting alerts, the GPS
 * countdown, forgetting the car, pausing, and the directions answer. Each test starts from granted
 * permissions and both providers on. It then changes phone state through shadows or the shared
 * preferences file before launching. Results are read from views, dialogs, preferences and the map
 * stub's recorded markers, lines and camera moves. Several tests store "dialog"=1 first, so no
 * accuracy warning is showing when they look at dialogs.
 */
package it.solverex.FindMyCar;

import static it.solverex.FindMyCar.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same preferences file that StartApp.storeCar writes; it holds the stored car under
     * "latitude" and "longitude" and the warning flag under "dialog".
     */
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences data = app.getSharedPreferences("data", 0);
    LocationManager locations = app.getSystemService(LocationManager.class);

    /**
     * Runs before each test; tests that need a denied permission or a disabled provider change it
     * afterwards, before launching.
     */
    @Before
    public void phone() {
        allowLocation();
        locationOn();
    }

    String text(int id) {
        return app.getString(id);
    }

    int background(android.view.View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Gives the latest dialog while it is showing, else null; with null, the getButton call in
     * click throws a NullPointerException.
     */
    AlertDialog alert() {
        return (AlertDialog) openDialog();
    }

    String alertMessage() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    /**
     * Idling the main looper after the click lets anything the button's listener posts run before
     * the next assertion.
     */
    void click(int which) {
        alert().getButton(which).performClick();
        idle();
    }

    @Test
    public void startShowsDetectLayoutAndTheAccuracyWarningUntilDontShowAgain() throws Exception {
        MainActivity activity = launch().get();
        // The ad view stub records its calls, so launch is expected to load one ad and resume it
        // once.
        assertEquals(Arrays.asList("loadAd", "resume"), ((AdView) activity.findViewById(R.id.adView)).calls);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(text(R.string.DETECT_BUTTON_MSG), activity.button.getText());
        assertEquals(app.getColor(R.color.gray), background(activity.header));
        // A half-transparent forget button marks that no car is stored.
        assertEquals(0.5f, activity.forget.getAlpha(), 0);
        assertEquals(text(R.string.ACCURACY_MSG), alertMessage());
        // Confirming the warning writes "dialog"=1, which the second launch reads to show no
        // warning at all.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, data.getInt("dialog", 0));
        launch();
        assertNull(openDialog());
    }

    @Test
    public void accuracyWarningOtherButtonOnlyCloses() throws Exception {
        launch();
        // The negative button closes the warning without writing the flag, so reading it gives
        // back the default 0.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(openDialog());
        assertEquals(0, data.getInt("dialog", 0));
    }

    @Test
    public void startWithStoredCarShowsRedFindLayout() throws Exception {
        // A car stored before launch is expected to open straight into the red find layout with an
        // opaque forget button.
        storeCar(45.0, 9.0);
        MainActivity activity = launch().get();
        assertEquals(text(R.string.FIND_BUTTON_MSG), activity.button.getText());
        assertEquals(app.getColor(R.color.red), background(activity.header));
        assertEquals(R.mipmap.directions, shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(1f, activity.forget.getAlpha(), 0);
    }

    @Test
    public void withNetworkAsksPermissionsLoadsMapAndTracks() throws Exception {
        // Fine location is denied before launch so the activity has to ask for it; the map is
        // still expected to enable my-location and to register a location listener.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.mMap.myLocationEnabled);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noNetworkAlertRetriesAndTheCarCanStillBeForgotten() throws Exception {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be put back later for the retry.
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network is expected to count as offline, so no map is loaded.
        shadowOf(network).setActiveNetworkInfo(null);
        storeCar(45.0, 9.0);
        MainActivity activity = launch().get();
        AlertDialog noConnection = alert();
        assertEquals(text(R.string.no_connection), alertMessage());
        assertNull(activity.mMap);
        // Forget's confirmation becomes the latest dialog and covers the no-connection alert,
        // which is why that alert was kept in a variable for the retry.
        activity.forget.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data.contains("latitude"));
        shadowOf(network).setActiveNetworkInfo(connected);
        noConnection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(activity.mMap);
    }

    CameraUpdate lastCamera(MainActivity activity) {
        return activity.mMap.cameraMoves.get(activity.mMap.cameraMoves.size() - 1);
    }

    @Test
    public void trackingUsesLastFixEvery20sAndFollowsTheGpsStatus() throws Exception {
        // A fix given before launch becomes the last known location, and the first camera move is
        // expected to target it.
        fix(45.1, 9.1);
        MainActivity activity = launch().get();
        assertEquals(45.1, activity.mMap.cameraMoves.get(0).target.latitude, 0);
        // GPS updates are expected to be requested every 20000 ms.
        assertEquals(20000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(text(R.string.DETECT_BUTTON_MSG), activity.button.getText());
        // Detect stays until a nonzero GPS status arrives with a fix; tracking supplies both,
        // which switches the screen to remember on blue.
        tracking(activity, 45.2, 9.2);
        assertEquals(text(R.string.REMEMBER_BUTTON_MSG), activity.button.getText());
        assertEquals(app.getColor(R.color.blue), background(activity.header));
        assertEquals(R.mipmap.location, shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        // OUT_OF_SERVICE is expected to drop back to detect with the button disabled.
        activity.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(text(R.string.DETECT_BUTTON_MSG), activity.button.getText());
        assertFalse(activity.button.isEnabled());
    }

    @Test
    public void settingsAlertWhenNetworkProviderOffOrAProviderDisabled() throws Exception {
        // With the network provider off, launch is expected to show the location-settings alert,
        // and its positive button opens the system location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = launch().get();
        assertEquals(text(R.string.message_alert_gps_enabled), alertMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Disabling the GPS provider while running raises the alert again; its negative button
        // only closes it.
        activity.onProviderDisabled(LocationManager.GPS_PROVIDER);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(openDialog());
    }

    @Test
    public void gpsTimeoutOffersRetryThatStartsAnotherCountdownAndTracking() throws Exception {
        data.edit().putInt("dialog", 1).commit();
        MainActivity activity = launch().get();
        later(45000);
        assertEquals(text(R.string.GPS_NOT_FOUND_MSG), alertMessage());
        // No earlier fix moved the camera, so the last known fix given before the retry is
        // expected at index 0.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.3, 9.3));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(openDialog());
        assertEquals(45.3, activity.mMap.cameraMoves.get(0).target.latitude, 0);
        // Retry starts a new countdown, so another 45000 ms with no status brings the alert back.
        later(45000);
        assertEquals(text(R.string.GPS_NOT_FOUND_MSG), alertMessage());
    }

    @Test
    public void nonzeroStatusCancelsTheCountdown() throws Exception {
        data.edit().putInt("dialog", 1).commit();
        // A nonzero status cancels the countdown, so even 46000 ms, past the 45000 ms that raises
        // the alert in other tests, shows nothing.
        launch().get().onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        later(46000);
        assertNull(openDialog());
    }

    @Test
    public void rememberStoresTheFixAndShowsFindAfterTheSavedMessage() throws Exception {
        // tracking reports a status and a fix of 45.5, 9.5, and remember stores them as
        // String.valueOf text, so 45.5 becomes "45.5"; it also stops location updates.
        MainActivity activity = tracking(launch().get(), 45.5, 9.5);
        activity.button.performClick();
        assertEquals("45.5", data.getString("latitude", null));
        assertEquals("9.5", data.getString("longitude", null));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals("Posizione salvata correttamente", activity.button.getText());
        assertFalse(activity.button.isEnabled());
        assertEquals(app.getColor(R.color.red), background(activity.button));
        // After 2500 ms of looper time, the saved message gives way to find, and the car marker at
        // the fix uses the marker icon.
        later(2500);
        assertEquals(text(R.string.FIND_BUTTON_MSG), activity.button.getText());
        Marker car = activity.mMap.markers.get(0);
        assertEquals(45.5, car.getPosition().latitude, 0);
        assertEquals(R.mipmap.marker, car.options.icon.resourceId);
        assertEquals(1f, activity.forget.getAlpha(), 0);
    }

    @Test
    public void findWithGpsStatusZeroAsksToRetry() throws Exception {
        storeCar(45.0, 9.0);
        MainActivity activity = launch().get();
        // A last known fix exists, but no status has been reported, so the GPS status is still
        // zero; find is expected to ask for a retry instead of placing markers.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.01, 9.01));
        activity.button.performClick();
        assertEquals(text(R.string.GPS_NOT_FOUND_MSG), alertMessage());
        assertEquals(text(R.string.FIND_BUTTON_MSG), activity.button.getText());
        assertTrue(activity.mMap.markers.isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(openDialog());
    }

    @Test
    public void forgetOnlyWithAStoredCarAndOnlyOnConfirmation() throws Exception {
        data.edit().putInt("dialog", 1).commit();
        MainActivity activity = launch().get();
        // With no car stored, forget opens no confirmation.
        activity.forget.performClick();
        assertNull(openDialog());
        // A car is saved at 45.0, 9.0, and the 2500 ms saved message is waited out before forget
        // is tried; declining keeps the car.
        tracking(activity, 45.0, 9.0).button.performClick();
        later(2500);
        activity.forget.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(data.getString("latitude", null));
        // With no last known fix and GPS out of service, the confirmed forget is expected to do
        // several things: clear both keys and the markers, zoom to 14, restart tracking and the
        // countdown, so 45000 ms later the not-found alert shows.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        activity.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        activity.forget.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data.contains("latitude") || data.contains("longitude"));
        assertEquals(text(R.string.DETECT_BUTTON_MSG), activity.button.getText());
        assertTrue(activity.mMap.markers.isEmpty());
        assertEquals(14f, lastCamera(activity).zoom, 0);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(0.5f, activity.forget.getAlpha(), 0);
        later(45000);
        assertEquals(text(R.string.GPS_NOT_FOUND_MSG), alertMessage());
    }

    @Test
    public void pauseStopsTrackingAndTheAdResumeAndDestroyFollow() throws Exception {
        data.edit().putInt("dialog", 1).commit();
        ActivityController<MainActivity> controller = launch();
        List<String> ad = ((AdView) controller.get().findViewById(R.id.adView)).calls;
        // Pause must unregister location updates and resume must register them again; the ad
        // stub's list shows the ad following the same lifecycle.
        controller.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("loadAd", "resume", "pause", "resume", "pause", "destroy"), ad);
        // After destroy, the countdown started at launch is expected to raise no alert.
        later(45000);
        assertNull(openDialog());
    }

    @Test
    public void findFramesCarAndPersonAndDrawsTheWalkingRoute() throws Exception {
        MainActivity activity = find().get();
        // Car at 45.0, 9.0 and person at 45.01, 9.01 give bounds whose southwest latitude is the
        // car's 45.0 and whose northeast longitude is the person's 9.01.
        assertEquals(2, activity.mMap.markers.size());
        LatLngBounds framed = lastCamera(activity).bounds;
        assertEquals(45.0, framed.southwest.latitude, 0);
        assertEquals(9.01, framed.northeast.longitude, 0);
        // Two route lines are expected, the first one red and starting at the person's fix.
        assertEquals(2, activity.mMap.polylines.size());
        assertEquals(Color.RED, activity.mMap.polylines.get(0).color);
        assertEquals(45.01, activity.mMap.polylines.get(0).points.get(0).latitude, 0);
        // The title carries distance and time, for example "Find My Car (1.2 km/15 min)" or "Find
        // My Car (800 m/10 min)".
        assertTrue(activity.title.getText().toString().matches("Find My Car \\([\\d.]+ k?m/\\d+ min\\)"));
        assertEquals(text(R.string.info), activity.button.getText());
        // Outside an Italian locale, the stored answer is expected to hold the word "Turn".
        assertTrue(activity.jsonGoogleMap.contains("Turn"));
        int moves = activity.mMap.cameraMoves.size();
        // Once the route is shown, a new fix is expected not to move the camera.
        fix(45.02, 9.02);
        assertEquals(moves, activity.mMap.cameraMoves.size());
    }

    @Test
    public void directionsAreAskedInItalianOnlyInAnItalianLocale() throws Exception {
        Locale english = Locale.getDefault();
        // Set only around find and restored in finally, so later tests keep the previous default.
        Locale.setDefault(Locale.ITALY);
        try {
            assertTrue(find().get().jsonGoogleMap.contains("Svolta a <b>destra</b>"));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void anAnswerThatDoesNotParseKeepsFind() throws Exception {
        storeCar(45.0, 9.0);
        MainActivity activity = launch().get();
        // A parseable answer with an error status and no routes is expected to keep the find
        // button and draw no lines.
        activity.prendiValoriMaps("{\"status\": \"INVALID_REQUEST\", \"routes\": []}");
        assertEquals(text(R.string.FIND_BUTTON_MSG), activity.button.getText());
        assertTrue(activity.mMap.polylines.isEmpty());
    }
}
