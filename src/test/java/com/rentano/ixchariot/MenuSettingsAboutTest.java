/*
 * Covers the options menu, the settings screen and the about screen. The menu test checks that
 * settings and about open their activities. It also checks that quit saves the in-memory data
 * model before sending the exit intent. The settings test reads the defaults from the preference
 * XML and edits two preferences. It then turns reporting on and refuses the fine-location request
 * (code 100, for the high accuracy chosen just before), expecting the switch to go back off.
 */
package com.rentano.ixchariot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsAboutTest extends AppTest {
    @Test
    public void menuOpensSettingsAndAboutAndQuitSavesAndEndsTheApp() {
        EndpointActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Set only in memory, so finding it in the saved file shows that quit writes the model
        // out.
        app.getDataModel().rsAddress = "rs.example";
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertEquals("rs.example", savedModel().getString("rsAddress", null));
        Intent quit = shadowOf(main).getNextStartedActivity();
        assertEquals(EndpointActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("Exit me", false));
        // These are the same flags the EULA screen uses for its exit, so the main screen replaces
        // the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, quit.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowAndStoreEachPreferenceAndFollowARefusal() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is looked up in the content container where SettingsActivity placed it.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        EditTextPreference interval = screen.findPreference("pref_location_update_interval_sec");
        ListPreference accuracy = screen.findPreference("pref_location_accuracy");
        SwitchPreferenceCompat reportLocation = screen.findPreference("pref_report_location");
        // These values are the XML defaults, read before anything has been stored.
        assertEquals("60", interval.getText());
        assertEquals("balanced_power_accuracy", accuracy.getValue());
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("pref_notifications_rs_status")).isChecked());
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("pref_notifications_test_status")).isChecked());

        // setText and setValue store the values at once, as the reads from the default preferences
        // below confirm.
        interval.setText("30");
        accuracy.setValue("high_accuracy");
        assertEquals("30", prefs.getString("pref_location_update_interval_sec", null));
        assertEquals("high_accuracy", prefs.getString("pref_location_accuracy", null));

        // Turning reporting on reaches configureLocationUpdates, which asks for the permission;
        // a refusal turns the switch off.
        reportLocation.performClick();
        assertTrue(prefs.getBoolean("pref_report_location", false));
        // Code 100 and the fine permission follow from the high_accuracy value set above.
        answerPermission(settings, 100, Manifest.permission.ACCESS_FINE_LOCATION, false);
        // The switch reads false only because onSharedPreferenceChanged copied the stored value
        // back into it.
        assertFalse(reportLocation.isChecked());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // AboutActivity's content is a bare TextView, so it is the first child of the content
        // frame.
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith(app.getString(R.string.app_full_text)));
        assertTrue(text, text.endsWith(BuildConfig.VERSION_NAME));
    }
}
