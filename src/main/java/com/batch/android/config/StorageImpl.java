/*
 * Key-value string store on the batch preferences file. Writes use commit, so setString returns
 * whether the change reached storage, while remove ignores that result.
 */
package com.batch.android.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage on the app's private preferences.
 */
public final class StorageImpl implements Storage {
    private final SharedPreferences preferences;

    public StorageImpl(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("batch", Context.MODE_PRIVATE);
    }

    @Override
    public boolean setString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    @Override
    public String getString(String key) {
        // Gives null for a missing key; the two-argument form lets the caller choose the fallback.
        return preferences.getString(key, null);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
