package com.rentano.ixchariot;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

public abstract class LocationSupportBaseActivity extends AppCompatActivity {
    /**
     * Activity result codes. They share values with the permission codes below, but the two arrive
     * through different callbacks, so they do not collide.
     */
    final static int ACTIVITY_RESULT_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_REQUEST_CODE = 1;
    final static int ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_LOCATION_FEATURE_REQUEST_CODE = 2;
    final static int ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_WIFI_FEATURE_REQUEST_CODE = 3;

    /**
     * Permission request codes. Location-feature requests use the priority as their code instead
     * (see configureLocationUpdates). That code is always at least 100, because every priority
     * constant is at least 100, so it cannot equal 1 or 2.
     */
    final static int LOCATION_PERMISSION_FOR_WIFI_STATS_REQUEST_CODE = 1;
    final static int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    // Reference to snack bar view
    private View snackBarView;

    // Asks storage permission (read external storage)
    public void askStoragePermission() {
        // Permission is not granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show a Snackbar with the reason of the use of this permission
                Snackbar.make(snackBarView,
                        getString(R.string.read_external_storage_permission_explanation),
                        Snackbar.LENGTH_LONG)
                        .show();
            }

            // The request is sent whether or not the explanation was shown; the answer arrives in
            // onRequestPermissionsResult with code 2. The Snackbar uses the view stored by an
            // earlier askLocationPermissionForWifiStats or configureLocationUpdates call.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    // Manages Wifi SSID requirements (location service, location permission among all)
    public void askLocationPermissionForWifiStats() {
        // Location permission is only requested from API level 27 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            return;

        // Check Google Play Services is up and running, otherwise will not
        // be able to check location settings
        if (!checkGooglePlayServicesAvailable())
            return;

        // Update reference to snack bar view
        snackBarView = findViewById(R.id.coordinator_layout);

        // The preference defaults to true, so the explanation is shown on the first denied check
        // even when the system would not ask for a rationale.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EndpointApplication.getContext());
        final boolean explainWifiStatsPermission = prefs.getBoolean("pref_explain_wifi_stats_need_location_permission", true);

        // Permission is not granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (explainWifiStatsPermission || ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Clear the flag before showing the Snackbar so the forced explanation appears
                // only once; later it depends on the system rationale alone.
                if (explainWifiStatsPermission) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_explain_wifi_stats_need_location_permission", false);
                    editor.apply();
                }

                // Show a Snackbar with the reason of the use of this permission
                Snackbar.make(snackBarView,
                        getString(R.string.location_permission_explanation_wifi_feature),
                        Snackbar.LENGTH_LONG)
                        .show();
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_FOR_WIFI_STATS_REQUEST_CODE);
        } else {
            // Permission is granted: check if location setting is satisfied
            verifyLocationServiceForWiFiStats();
        }
    }

    /**
     * Reads the location preferences and either stops updates or walks through Play services,
     * permission and settings checks before starting them. The given view is kept for later
     * Snackbars and for re-runs from onActivityResult.
     */
    public void configureLocationUpdates(View aView) {
        // Update reference to snack bar view
        this.snackBarView = aView;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EndpointApplication.getContext());
        final boolean reportLocation = prefs.getBoolean("pref_report_location", false);

        if (reportLocation) {
            // Check Google Play Services is up and running, otherwise will not
            // be able to check location settings
            if (!checkGooglePlayServicesAvailable())
                return;

            // Create the location request to start receiving updates
            long updateInterval = Long.parseLong(prefs.getString("pref_location_update_interval_sec", "60")) * 1000;
            // A non-numeric interval preference makes parseLong above throw NumberFormatException.
            // The interval is in milliseconds, always a multiple of 1000.
            String accuracy = prefs.getString("pref_location_accuracy", "balanced_power_accuracy");

            int accuracyNumeric = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            String androidLocationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
            // Unknown values, including "balanced_power_accuracy", keep balanced priority and
            // coarse permission. Only high accuracy needs fine location.
            switch (accuracy) {
                case "high_accuracy":
                    accuracyNumeric = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    androidLocationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                    break;

                case "low_power":
                    accuracyNumeric = LocationRequest.PRIORITY_LOW_POWER;
                    break;

                case "no_power":
                    accuracyNumeric = LocationRequest.PRIORITY_NO_POWER;
                    break;
            }

            // Permission is not granted
            if (ContextCompat.checkSelfPermission(this,
                    androidLocationPermission)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,androidLocationPermission)) {
                    // Show a Snackbar with the reason of the use of this permission
                    Snackbar.make(snackBarView,
                            getString(R.string.location_permission_explanation_location_feature),
                            Snackbar.LENGTH_LONG)
                            .show();
                }

                // The request code is the accuracy alone: a request code may use only 16 bits,
                // too few for the interval, which is read again from the preferences on the answer
                ActivityCompat.requestPermissions(this,
                        new String[]{androidLocationPermission},
                        accuracyNumeric);
            } else {
                // Permission is granted: verify location service settings to be:
                // enabled and set as the desired priority
                createLocationRequest(updateInterval, accuracyNumeric);
            }
        } else {
            // Disable location updates
            ((EndpointApplication) getApplication()).stopLocationUpdates();
        }
    }

    // Handles the result of the location and storage permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result array (interrupted request) counts as a denial. Only the first entry is
        // checked because each request asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted: verify location service settings to be:
            // enabled and set as the desired priority
            if (LOCATION_PERMISSION_FOR_WIFI_STATS_REQUEST_CODE == requestCode) {
                verifyLocationServiceForWiFiStats();
            } else if (READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE != requestCode) {
                // Any code other than 1 or 2 is a location request whose code is the priority;
                // the interval comes from the preference, as in configureLocationUpdates.
                long updateInterval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(EndpointApplication.getContext()).getString("pref_location_update_interval_sec", "60")) * 1000;
                int accuracyNumeric = requestCode;

                createLocationRequest(updateInterval, accuracyNumeric);
            }
        } else if (LOCATION_PERMISSION_FOR_WIFI_STATS_REQUEST_CODE == requestCode) {
            Toast.makeText(this, getString(R.string.location_permission_denied_wifi_feature), Toast.LENGTH_LONG).show();
        } else if (READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE == requestCode) {
            Toast.makeText(this, getString(R.string.read_external_storage_permission_denied), Toast.LENGTH_LONG).show();
        } else {
            // Disable location updates and toggle off preference option
            Toast.makeText(this, getString(R.string.location_permission_denied_location_feature), Toast.LENGTH_LONG).show();
            // Clears the report-location preference, so the next configureLocationUpdates call
            // takes the stop branch.
            disableLocationSetting();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_LOCATION_FEATURE_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // Check that the result was from the location settings dialog.
                        // Re-check for proper location settings
                        configureLocationUpdates(snackBarView);
                        break;

                    default:
                        Toast.makeText(this, getString(R.string.location_service_disabled_location_feature), Toast.LENGTH_LONG).show();
                        // Disable location updates and toggle off preference option
                        disableLocationSetting();
                        break;
                }

                break;

            // For the WiFi feature, success needs no follow-up; only a refusal is reported.
            case ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_WIFI_FEATURE_REQUEST_CODE:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, getString(R.string.location_service_disabled_wifi_feature), Toast.LENGTH_LONG).show();
                }

                break;

            case ACTIVITY_RESULT_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_REQUEST_CODE:
                // Re-check for proper location settings
                if (RESULT_OK == resultCode) {
                    configureLocationUpdates(snackBarView);
                } else {
                    handleGooglePlayServicesNotAvailable();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Two stages. The first check, with no location request, only reads whether location is
     * usable. The second, with a balanced request, is made to obtain a resolvable exception that
     * can show the enable-location dialog. A successful second check does nothing.
     */
    private void verifyLocationServiceForWiFiStats() {
        // At this point we should have a granted permission, check location service

        Task<LocationSettingsResponse> task =
                LocationServices
                        .getSettingsClient(this)
                        .checkLocationSettings(new LocationSettingsRequest.Builder().build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> completedTask) {
                try {
                    // Throws ApiException when the check failed; the catch below turns that into a
                    // Toast.
                    LocationSettingsResponse response = completedTask.getResult(ApiException.class);

                    // Check if location service is available and enabled
                    if (response.getLocationSettingsStates().isLocationUsable()) {
                        return;
                    }

                    // Location is either disabled or not available
                    // Prompt the user to turn on location go to location settings via dialog

                    // Access the settings client
                    SettingsClient settingsClient = LocationServices.getSettingsClient(LocationSupportBaseActivity.this);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    // Balanced power accuracy is enough for the WiFi feature
                    builder.addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));

                    // Trigger dialog of location setting for WiFi feature
                    settingsClient.checkLocationSettings(builder.build())
                            .addOnFailureListener(LocationSupportBaseActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    if (exception instanceof ResolvableApiException) {
                                        // Location settings are not satisfied, but this can be fixed
                                        // by showing the user a dialog.
                                        try {
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                                            // The dialog's outcome comes back to onActivityResult
                                            // with code 3. If the intent cannot be sent, control
                                            // falls through to the Toast.
                                            resolvable.startResolutionForResult(LocationSupportBaseActivity.this,
                                                    LocationSupportBaseActivity.ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_WIFI_FEATURE_REQUEST_CODE);
                                            return;
                                        } catch (IntentSender.SendIntentException sendException) {
                                            // Ignore the error.
                                        }
                                    }
                                    Toast.makeText(LocationSupportBaseActivity.this, getString(R.string.location_service_not_accessible_wifi_feature), Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (ApiException apiException) {
                    Toast.makeText(LocationSupportBaseActivity.this, getString(R.string.location_service_not_accessible_wifi_feature), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * interval is in milliseconds. Updates start only after the settings check succeeds; any
     * failure that cannot be resolved turns the feature off.
     */
    private void createLocationRequest(long interval, int priority) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);

        // Fastest rate at which updates are accepted: 2 seconds
        locationRequest.setFastestInterval(2000);

        // Set desired accuracy of the location
        locationRequest.setPriority(priority);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Access the settings client
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        // Check whether the location settings are satisfied
        Task<LocationSettingsResponse> task = settingsClient
                .checkLocationSettings(builder.build());

        // Either the settings are satisfied...
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Start location updates
                ((EndpointApplication)getApplication()).startLocationUpdates(locationRequest);
            }
        });

        // ... or they are not
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                if (exception instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // The outcome arrives in onActivityResult with code 2. RESULT_OK re-runs
                        // configureLocationUpdates, which repeats the settings check before
                        // starting updates.
                        resolvable.startResolutionForResult(LocationSupportBaseActivity.this,
                                LocationSupportBaseActivity.ACTIVITY_RESULT_LOCATION_ENABLE_SETTINGS_LOCATION_FEATURE_REQUEST_CODE);
                        return;
                    } catch (IntentSender.SendIntentException sendException) {
                        // Ignore the error.
                    }
                }
                // Reached for non-resolvable failures and when the resolution intent cannot be
                // sent.
                Toast.makeText(LocationSupportBaseActivity.this, getString(R.string.location_service_not_accessible_location_feature), Toast.LENGTH_LONG).show();
                // Disable location updates and toggle off preference option
                disableLocationSetting();
            }
        });
    }

    /**
     * Returns true only on SUCCESS. On false, the caller must stop. If an error dialog is shown,
     * its result comes back to onActivityResult with code 1. SERVICE_INVALID never gets a dialog,
     * even when reported as user-resolvable.
     */
    private boolean checkGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // Google Play services is available
        if (ConnectionResult.SUCCESS == result) {
            return true;
        }

        if (googleApiAvailability.isUserResolvableError(result) && ConnectionResult.SERVICE_INVALID != result)
            googleApiAvailability.getErrorDialog(this, result,
                    LocationSupportBaseActivity.ACTIVITY_RESULT_GOOGLE_PLAY_SERVICES_ERROR_DIALOG_REQUEST_CODE).show();
        else {
            handleGooglePlayServicesNotAvailable();
        }

        return false;
    }

    private void handleGooglePlayServicesNotAvailable() {
        Toast.makeText(this, getString(R.string.google_play_services_not_accessible), Toast.LENGTH_LONG).show();
        // Also turns off the location-reporting preference, so location updates stay off until the
        // user enables them again.
        disableLocationSetting();
    }

    /**
     * Stops updates and resets the preference. apply() changes the in-memory value at once and
     * writes to disk in the background.
     */
    private void disableLocationSetting() {
        // Disable location updates
        ((EndpointApplication)getApplication()).stopLocationUpdates();

        // Resets Location Reporting option in Settings
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EndpointApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_report_location", false);
        editor.apply();
    }
}
