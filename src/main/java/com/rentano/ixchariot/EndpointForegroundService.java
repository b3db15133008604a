/*
 * Runs as a started, unbindable service that moves the process into the foreground with a
 * low-priority ongoing notification, or takes it out again, depending on each start intent's
 * action. The notification uses the FOREGROUND_NOTIFICATION id and channel, and tapping it opens
 * EndpointActivity.
 */
package com.rentano.ixchariot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class EndpointForegroundService extends Service {
    public static final String START_FOREGROUND_SERVICE_ACTION = "startIxChariotEndpointForegroundService";
    public static final String STOP_FOREGROUND_SERVICE_ACTION = "stopIxChariotEndpointForegroundService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Actions other than the two constants are ignored, and a null intent skips the switch
            // entirely.
            switch (intent.getAction()) {
                case START_FOREGROUND_SERVICE_ACTION:startForegroundService();break;
                case STOP_FOREGROUND_SERVICE_ACTION: stopForegroundService(); break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService() {
        // Create pending intent for the notification
        Intent notificationIntent = new Intent(this, EndpointActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Create Notification for Foreground Service
        EndpointApplication.NotificationEnum notification = EndpointApplication.NotificationEnum.FOREGROUND_NOTIFICATION;
        Notification notificationObj = new NotificationCompat.Builder(this, notification.getChannelId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.getChannelName())
                .setContentText(getString(R.string.notify_run_background_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();

        // Id 3 differs from the ids of the test and connection kinds, so posting those never
        // replaces this notification.
        startForeground(notification.getId(), notificationObj);
    }

    private void stopForegroundService() {
        // Passing true removes the notification as the service leaves the foreground; stopSelf
        // then ends the service.
        stopForeground(true);
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
