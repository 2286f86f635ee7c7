/*
 * Shows the preference screen inflated from the advanced_preferences XML resource, using the
 * standard PreferenceActivity behaviour for storing values.
 */
package com.tordaro.pianofull;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Displays the advanced preferences.
 */
public class AdvancedPreferencesActivity extends PreferenceActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advanced_preferences);
    }
}
