/*
 * Each test starts from the application Robolectric built, with the EULA accepted and the
 * first-start flag cleared. The helpers then launch the main screen, answer permission requests,
 * read saved preferences, wait on the main looper and find views by their text. answerPermission
 * plays the system's side of a request through the activity's queue of started-for-result intents.
 * A test must therefore call it after the code under test has asked, and in the order the requests
 * were made.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What the tests share: the app as Robolectric creates it from the manifest, with the EULA accepted. */
abstract class AppTest {
    EndpointApplication app;

    @Before
    public void acceptEula() {
        app = (EndpointApplication) RuntimeEnvironment.getApplication();
        app.getDataModel().eulaAccepted = true;
        // The permission requests of the app's first start are the location tests' business.
        EndpointActivity.applicationJustStarted = false;
    }

    EndpointActivity launchMain() {
        // setup runs create, start, post-create, resume and visible, so the screen is shown and
        // any requests made while it starts are already queued.
        return Robolectric.buildActivity(EndpointActivity.class).setup().get();
    }

    /** Answers the app's permission request as the system does, checking its code and permission. */
    void answerPermission(Activity activity, int requestCode, String permission, boolean grant) {
        // Taking the next intent removes it from the queue, so a second call answers the next
        // request; if no request was made this is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{permission}, permissions);
        if (grant)
            shadowOf(app).grantPermissions(permission);
        // receiveResult reaches the activity's permission callback as the system dialog would,
        // with the names and grant codes in the extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    SharedPreferences savedModel() {
        // Mode 0 is MODE_PRIVATE; the EULA, main-screen and menu tests read the app's saved fields
        // from this file.
        return app.getSharedPreferences("com.rentano.ixchariot.preferences", 0);
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Example: a condition that turns true after a broadcast is handled; each round idles the
        // looper so that posted UI work runs, sleeps 20 ms, and after 5000 ms assertTrue fails
        // with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The shown view of the activity whose text is the given one, or null. */
    static TextView withText(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static TextView withText(View view, String text) {
        // Only shown views count, so hidden views with the same text are skipped; the search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String thisMachineIPv4() throws Exception {
        // Returns the first IPv4 address of the first interface that is up and not loopback, in
        // the order the JVM lists them; the main-screen tests expect the app to show this address.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (nif.isUp() && !nif.isLoopback())
                for (InetAddress address : Collections.list(nif.getInetAddresses()))
                    if (address instanceof Inet4Address)
                        return address.getHostAddress();
        throw new AssertionError("this machine has no IPv4 address");
    }
}
