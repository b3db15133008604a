/*
 * Places SettingsFragment, which inflates R.xml.preferences, in the activity's content area. The
 * activity listens on the default shared preferences from onCreate until onDestroy, and the two
 * calls pair up. configureLocationUpdates comes from LocationSupportBaseActivity and is given the
 * content view.
 */
package com.rentano.ixchariot;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Settings screen. A change of a location preference re-configures the location updates; when
 * that turns location reporting off (a refusal), the switch on the screen follows.
 */
public class SettingsActivity extends LocationSupportBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Kept so onSharedPreferenceChanged can look up the switch; it is assigned before the listener
     * is registered.
     */
    private SettingsFragment settingsFragment;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsFragment = new SettingsFragment();
        // commit schedules the fragment transaction rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys that are not listed match no case, and nothing happens for them.
        switch (key) {
            case "pref_report_location":
                // Copying the stored value into the switch keeps the screen in step when reporting
                // is turned off outside it, as after a refused permission.
                SwitchPreferenceCompat reportLocation = settingsFragment.findPreference(key);
                // findPreference gives null for a key that is not on the screen; the update
                // re-configuration below still runs.
                if (reportLocation != null)
                    reportLocation.setChecked(prefs.getBoolean(key, false));
                // falls through: turning reporting on or off re-configures the updates too
            case "pref_location_update_interval_sec":
            case "pref_location_accuracy":
                // The content container, which also holds the fragment, is the view passed on to
                // configureLocationUpdates.
                configureLocationUpdates(findViewById(android.R.id.content));
                break;
        }
    }
}
