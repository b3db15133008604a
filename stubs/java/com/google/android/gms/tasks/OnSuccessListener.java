package com.google.android.gms.tasks;

/**
 * Stand-in for the Google Play services client, which needs Play services on a device and can't run here.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
