package com.garmerex.twodchat;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that the app reads, stored in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
