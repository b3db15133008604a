package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * Whether location is on.
 */
public class LocationSettingsStates {
    private final boolean locationUsable;

    LocationSettingsStates(boolean locationUsable) {
        this.locationUsable = locationUsable;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
