package com.google.android.gms.location;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * Receives the location updates of FusedLocationProviderClient.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
