/*
 * Exercises the app's location flow against Robolectric's location manager. It covers reporting
 * switched on, permission requests whose request code reflects the chosen accuracy, updates at the
 * chosen interval, and refusals that switch reporting off with a toast. Each test starts with
 * reporting on and location enabled. Requests are answered in the order the app makes them. The
 * Wi-Fi statistics request has its own codes: 1 for the permission and 3 for the settings screen.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private SharedPreferences prefs;
    /**
     * The app's location manager seen through its shadow; its recorded requests show which
     * provider and interval the app asked for.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void reportLocation() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the app already reads true when the screen launches.
        prefs.edit().putBoolean("pref_report_location", true).commit();
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
    }

    @Test
    public void reportingStartsUpdatesAtTheIntervalAndStopsThem() {
        // With the flag set again, launching the main screen asks for the permission by itself,
        // with no explicit configureLocationUpdates call.
        EndpointActivity.applicationJustStarted = true;
        EndpointActivity main = launchMain();
        // No accuracy is stored yet, so the default applies; its request uses code 102, the coarse
        // permission and the network provider.
        answerPermission(main, 102, COARSE, true);
        // 60000 ms is the default interval of 60 seconds times 1000.
        assertEquals(60000, locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        locationManager.simulateLocation(location);
        // Idling runs the location callback posted to the main looper, so the app has stored the
        // fix before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.85, app.getLocation().getLatitude(), 0);

        prefs.edit().putBoolean("pref_report_location", false).commit();
        // Configuring again with reporting off must drop both the stored location and the provider
        // request.
        main.configureLocationUpdates(main.findViewById(R.id.coordinator_layout));
        assertNull(app.getLocation());
        assertTrue(locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void requestCodeCarriesAccuracyAndTheAnswerStartsTheChosenInterval() {
        EndpointActivity main = launchMain();
        // Each row holds the accuracy value, the interval in seconds, the permission asked for,
        // the request code and the expected provider.
        Object[][] cases = {
                {"high_accuracy", "30", FINE, 100, LocationManager.GPS_PROVIDER},
                {"low_power", "120", COARSE, 104, LocationManager.NETWORK_PROVIDER},
                {"no_power", "5", COARSE, 105, LocationManager.PASSIVE_PROVIDER}};
        for (Object[] c : cases) {
            prefs.edit().putString("pref_location_accuracy", (String) c[0]).putString("pref_location_update_interval_sec", (String) c[1]).commit();
            // Denying both permissions each round makes every row ask again, instead of reusing
            // the previous row's grant.
            shadowOf(app).denyPermissions(COARSE, FINE);
            main.configureLocationUpdates(main.findViewById(R.id.coordinator_layout));
            answerPermission(main, (int) c[3], (String) c[2], true);
            // For the second row, "120" seconds gives 120000 ms as the minimum update interval on
            // the network provider.
            assertEquals(Long.parseLong((String) c[1]) * 1000, locationManager.getLocationRequests((String) c[4]).get(0).getMinUpdateIntervalMillis());
            // Stopping removes this row's request, so requests do not pile up across rows.
            app.stopLocationUpdates();
        }
    }

    @Test
    public void refusalsTurnReportingOff() {
        EndpointActivity main = launchMain();
        main.configureLocationUpdates(main.findViewById(R.id.coordinator_layout));
        answerPermission(main, 102, COARSE, false);
        assertEquals(app.getString(R.string.location_permission_denied_location_feature), ShadowToast.getTextOfLatestToast());
        // Read with default true, so the assertion fails unless false was actually stored.
        assertFalse(prefs.getBoolean("pref_report_location", true));

        // Location off: the settings screen is opened; accepting it checks again, refusing it turns reporting off.
        prefs.edit().putBoolean("pref_report_location", true).commit();
        // Permission will be granted but location is off, so the app goes on to the location
        // settings screen, started for a result.
        locationManager.setLocationEnabled(false);
        main.configureLocationUpdates(main.findViewById(R.id.coordinator_layout));
        answerPermission(main, 102, COARSE, true);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locationManager.setLocationEnabled(true);
        // RESULT_OK with location now enabled makes the app check again, and it registers exactly
        // one network request.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        locationManager.setLocationEnabled(false);
        // No permission request comes first this time, because the grant from above still holds.
        main.configureLocationUpdates(main.findViewById(R.id.coordinator_layout));
        settings = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED while location is still off is the refusal that turns reporting off and
        // removes the request.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.location_service_disabled_location_feature), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pref_report_location", true));
        assertTrue(locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void wifiStatsAskForLocation() {
        EndpointActivity main = launchMain();
        // The explanation is shown, and its preference flag cleared, before any permission request
        // is answered.
        main.askLocationPermissionForWifiStats();
        assertNotNull(withText(main, app.getString(R.string.location_permission_explanation_wifi_feature)));
        assertFalse(prefs.getBoolean("pref_explain_wifi_stats_need_location_permission", true));
        answerPermission(main, 1, COARSE, false);
        assertEquals(app.getString(R.string.location_permission_denied_wifi_feature), ShadowToast.getTextOfLatestToast());

        // Second round: the permission is granted but location is off, so the settings screen
        // follows under code 3.
        locationManager.setLocationEnabled(false);
        main.askLocationPermissionForWifiStats();
        answerPermission(main, 1, COARSE, true);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(3, settings.requestCode);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.location_service_disabled_wifi_feature), ShadowToast.getTextOfLatestToast());
    }
}
