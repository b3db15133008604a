/*
 * Tracks whether the app is visible through a count of started activities, and switches
 * EndpointForegroundService on and off with action intents. onActivityStopped sends the start
 * action when the count reaches zero. The next onActivityStarted sends the stop action only once,
 * because inBackground gates it. The remaining callbacks have empty bodies.
 */
package com.rentano.ixchariot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Counts the app's started activities. When the last one stops, the app is in the background and
 * EndpointForegroundService keeps the endpoint running; when one starts again, the service stops.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private final EndpointApplication epApp;
    private int startedActivities = 0;
    /**
     * Set only when the count drops to zero, so the stop action follows a start action instead of
     * going out on every activity start.
     */
    private boolean inBackground = false;

    public ActivityLifecycleHandler(EndpointApplication epApp) {
        this.epApp = epApp;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (inBackground) {
            inBackground = false;
            // A plain startService is enough here because an activity has just started, so the app
            // is in the foreground again.
            epApp.startService(serviceIntent(EndpointForegroundService.STOP_FOREGROUND_SERVICE_ACTION));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Moving between two of the app's activities starts the new one before stopping the old,
        // so the count goes 1, 2, 1 and never reaches zero; only leaving the app does.
        startedActivities--;
        if (startedActivities == 0) {
            inBackground = true;
            // startForegroundService is used on the way into the background, where Android
            // restricts a plain startService; the service must then call startForeground promptly.
            ContextCompat.startForegroundService(epApp, serviceIntent(EndpointForegroundService.START_FOREGROUND_SERVICE_ACTION));
        }
    }

    private Intent serviceIntent(String action) {
        return new Intent(epApp, EndpointForegroundService.class).setAction(action);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
