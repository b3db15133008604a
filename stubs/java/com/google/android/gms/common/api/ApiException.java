package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 * A failed Play services call.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
