/*
 * Drives EULAActivity through its accept and reject buttons and checks what each one leaves
 * behind. That means the saved eulaAccepted flag and the intent to EndpointActivity with its
 * flags; after a reject, also the exit extra and the finishing screen. Both tests first undo the
 * accepted EULA that AppTest sets.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class EulaTest extends AppTest {
    /**
     * Both buttons start the main screen with exactly these flags, so it opens in a fresh task
     * with no EULA screen behind it.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;

    @Test
    public void firstLaunchShowsEulaAcceptSavesAndLaterLaunchesForward() throws Exception {
        app.getDataModel().eulaAccepted = false;
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        // The \Z delimiter makes next read the whole asset, apart from a final line terminator, as
        // one string.
        String eulaText = new Scanner(app.getAssets().open("eula.txt")).useDelimiter("\\Z").next();
        assertEquals(eulaText, ((TextView) eula.findViewById(R.id.eula_content)).getText().toString());

        withText(eula, app.getString(R.string.eula_accept)).performClick();
        assertTrue(savedModel().getBoolean("eulaAccepted", false));
        Intent started = shadowOf(eula).getNextStartedActivity();
        assertEquals(EndpointActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NEW_TASK, started.getFlags());

        // With the flag now saved, a second EULA screen sets no content and forwards straight to
        // the main screen.
        EULAActivity again = Robolectric.buildActivity(EULAActivity.class).setup().get();
        assertNull(again.findViewById(R.id.eula_content));
        assertEquals(EndpointActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectAsksTheMainScreenToEndTheApp() {
        app.getDataModel().eulaAccepted = false;
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();

        withText(eula, app.getString(R.string.eula_reject)).performClick();
        Intent started = shadowOf(eula).getNextStartedActivity();
        assertEquals(EndpointActivity.class.getName(), started.getComponent().getClassName());
        // The "Exit me" extra is what asks the main screen to end the app.
        assertTrue(started.getBooleanExtra("Exit me", false));
        assertEquals(NEW_TASK, started.getFlags());
        assertTrue(eula.isFinishing());
        // Read with default false, so a missing key also passes; only a stored true fails.
        assertFalse(savedModel().getBoolean("eulaAccepted", false));
    }
}
