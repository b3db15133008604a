package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * Checks the location settings in Android's LocationManager: requests for location fail, in a way
 * that the user can resolve, while location is off.
 */
public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean locationUsable = LocationManagerCompat.isLocationEnabled(locationManager);
        if (!locationUsable && !request.locationRequests.isEmpty())
            return Task.forFailure(new ResolvableApiException("Location is off"));
        return Task.forResult(new LocationSettingsResponse(new LocationSettingsStates(locationUsable)));
    }
}
