package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * Result codes of GoogleApiAvailability, with their documented values.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_INVALID = 9;
}
