package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * Entry point to the location clients.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
