/*
 * Builds the about screen in code rather than from a layout resource, as a single padded text
 * view.
 */
package com.rentano.ixchariot;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvAbout = new TextView(this);
        tvAbout.setPadding(48, 48, 48, 48);
        // MenuSettingsAboutTest relies on this text starting with the full app text and ending
        // with the version name.
        tvAbout.setText(getString(R.string.app_full_text) + "\n" + getString(R.string.about_version, BuildConfig.VERSION_NAME));
        setContentView(tvAbout);
    }
}
