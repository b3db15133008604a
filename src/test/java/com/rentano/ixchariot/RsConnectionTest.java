/*
 * Plays the RS over TCP and checks how the endpoint's screen and notifications follow that
 * connection. listen() binds a loopback ServerSocket and builds EndpointActivity. Each test makes
 * the app connect, by a click or by updateRSAddress(), and only then calls acceptEndpoint(), which
 * fills the socket fields that close() releases after the test. While the activity is resumed, the
 * tests check views. After controller.pause(), they read the notification's text lines through
 * notificationLines() and last().
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A listener on this machine plays the RS that the native engine's stand-in connects to. */
@RunWith(RobolectricTestRunner.class)
public class RsConnectionTest extends AppTest {
    private ServerSocket rs;
    private Socket endpoint;
    private BufferedReader fromEndpoint;
    private PrintWriter toEndpoint;
    private ActivityController<EndpointActivity> controller;
    private EndpointActivity main;

    @Before
    public void listen() throws Exception {
        // Integer.parseInt throws NumberFormatException if ENDPOINT_RS_PORT is unset. The backlog
        // of 1 holds a single pending connection.
        rs = new ServerSocket(Integer.parseInt(System.getenv("ENDPOINT_RS_PORT")), 1, InetAddress.getLoopbackAddress());
        // Without this timeout, accept() would block forever if the app never connects.
        rs.setSoTimeout(5000);
        // The address field refuses loopback addresses, so the stored address is set.
        app.getDataModel().rsAddress = "127.0.0.1";
        controller = Robolectric.buildActivity(EndpointActivity.class).setup();
        main = controller.get();
    }

    @After
    public void close() throws Exception {
        // endpoint stays null when a test fails before accepting.
        rs.close();
        if (endpoint != null)
            endpoint.close();
    }

    private void acceptEndpoint() throws Exception {
        // Times out after 5 s, set in listen().
        endpoint = rs.accept();
        // A missing reply makes readLine() fail with a timeout instead of hanging the test.
        endpoint.setSoTimeout(5000);
        fromEndpoint = new BufferedReader(new InputStreamReader(endpoint.getInputStream()));
        // Autoflush sends each println at once, so START and STOP reach the app without a manual
        // flush.
        toEndpoint = new PrintWriter(endpoint.getOutputStream(), true);
        // readLine() gives null if the app closes without a line, and then startsWith throws.
        assertTrue(fromEndpoint.readLine().startsWith("DEVICE sdk=35 "));
    }

    private CharSequence[] notificationLines(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // An absent notification gives an empty array, so last() yields "" and the wait condition
        // stays false.
        return n == null ? new CharSequence[0] : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    private static String last(CharSequence[] lines) {
        return lines.length == 0 ? "" : lines[lines.length - 1].toString();
    }

    @Test
    public void rsStatusFollowsTheConnection() throws Exception {
        TextView status = main.findViewById(R.id.lb_rs_connection_status);
        ImageView icon = main.findViewById(R.id.rs_status_icon);
        main.findViewById(R.id.btn_register_to_rs).performClick();
        // The connecting text is already shown on the click, before any connection is accepted.
        assertEquals(app.getString(R.string.connecting_to_rs_status), status.getText().toString());

        acceptEndpoint();
        waitFor(() -> app.getString(R.string.connected_to_basic_rs_status).equals(status.getText().toString()));
        assertEquals(R.drawable.ic_rs_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.rs_connecting_progress_bar).getVisibility());

        // Closing this side is what the app sees as losing the RS.
        endpoint.close();
        waitFor(() -> app.getString(R.string.disconnected_from_rs_status).equals(status.getText().toString()));
        assertEquals(R.drawable.ic_rs_disconnected, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // With no activity shown, the changes are notifications.
        controller.pause();
        // Asks the app to connect again while paused, so the next accept succeeds.
        app.updateRSAddress();
        acceptEndpoint();
        waitFor(() -> last(notificationLines(2)).endsWith(" - " + app.getString(R.string.connected_to_basic_rs_notification)));
        CharSequence[] lines = notificationLines(2);
        // The line before last proves that connecting was recorded before connected.
        assertTrue(lines[lines.length - 2].toString().endsWith(" - " + app.getString(R.string.connecting_to_rs_notification)));
    }

    @Test
    public void testStatusFollowsStartAndStop() throws Exception {
        main.findViewById(R.id.btn_register_to_rs).performClick();
        acceptEndpoint();
        View progress = main.findViewById(R.id.test_progress_bar);

        toEndpoint.println("START");
        String report = fromEndpoint.readLine();
        assertTrue(report, report.matches("IP=\\S*" + thisMachineIPv4().replace(".", "\\.") + "\\S* IFINDEX=\\d+ NETWORK=1 WIFI=none LOCATION=none NEMO=none"));
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_mobile_data_test_running, MainScreenTest.iconOf(main));

        toEndpoint.println("STOP");
        // A stopped test hides the progress bar as INVISIBLE, not GONE.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(R.drawable.ic_mobile_data_test_stopped, MainScreenTest.iconOf(main));

        // With no activity shown, each change is a line of the notification: five at most, newest last.
        controller.pause();
        // Three rounds give six changes: started, stopped, and so on. The last five are stopped,
        // started, stopped, started, stopped, so index 3 is a start.
        for (int i = 0; i < 3; i++) {
            toEndpoint.println("START");
            // Consumes the report that each START draws, keeping the reader in step.
            fromEndpoint.readLine();
            toEndpoint.println("STOP");
        }
        String stopped = " - " + app.getString(R.string.test_stopped_notification);
        waitFor(() -> last(notificationLines(1)).endsWith(stopped));
        CharSequence[] lines = notificationLines(1);
        assertEquals(5, lines.length);
        assertTrue(lines[3].toString().endsWith(" - " + app.getString(R.string.test_started_notification)));
    }
}
