/*
 * Loads the preference screen from R.xml.settings, then copies each entry's stored string from the
 * default shared preferences into its summary, so the screen shows values without editing them.
 */
package com.privizo.TruPosture;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Shows what the app stores: its software version and log line, and the controller's device
 * information. Each entry is read-only and shows its stored value as its summary.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Only the screen's top-level entries are visited. A key with nothing stored gets an
            // empty summary, and a key stored as a non-string makes getString throw
            // ClassCastException.
            preference.setSummary(sharedPref.getString(preference.getKey(), ""));
        }
    }
}
