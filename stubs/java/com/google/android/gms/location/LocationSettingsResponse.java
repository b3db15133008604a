package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * The outcome of a location settings check.
 */
public class LocationSettingsResponse {
    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
