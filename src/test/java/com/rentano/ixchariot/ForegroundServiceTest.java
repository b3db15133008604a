/*
 * Follows the handoff between ActivityLifecycleHandler and EndpointForegroundService. Stopping the
 * only activity queues an intent with the start action. The test feeds that intent to a service it
 * builds itself. Restarting the activity queues the stop action, which is delivered as a second
 * command. Robolectric only records started services, so the service runs only when the test
 * starts it.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest extends AppTest {
    @Test
    public void stoppedMainScreenRunsTheServiceInTheForegroundUntilItStartsAgain() {
        ActivityController<EndpointActivity> main = Robolectric.buildActivity(EndpointActivity.class).setup();
        // Stopping the only started activity brings the count to zero, which is what sends the
        // start action.
        main.pause().stop();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EndpointForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(EndpointForegroundService.START_FOREGROUND_SERVICE_ACTION, start.getAction());

        // Start ids 1 and 2 stand for two commands to one running instance; the second command
        // reuses this controller, so both reach the same service object.
        ServiceController<EndpointForegroundService> service = Robolectric.buildService(EndpointForegroundService.class, start).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(EndpointApplication.NotificationEnum.FOREGROUND_NOTIFICATION.getChannelId(), notification.getChannelId());
        // The text is read from the notification's extras, where Notification keeps its content.
        assertEquals(app.getString(R.string.notify_run_background_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // restart runs the activity's start again while the handler is still marked as being in
        // the background.
        main.restart();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(EndpointForegroundService.STOP_FOREGROUND_SERVICE_ACTION, stop.getAction());
        // withIntent swaps the intent that the next startCommand delivers to the same service.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }
}
