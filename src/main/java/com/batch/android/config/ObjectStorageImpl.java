/*
 * Persists Serializable values in the batch_objects preferences file. put uses Java serialization
 * plus Base64 without line breaks, and get reverses both steps. remove and contains act directly
 * on the preference key. Writes use commit, so they complete before the call returns.
 */
package com.batch.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ObjectStorage on the app's private preferences: each value is kept as its serialized form in
 * Base64.
 */
public final class ObjectStorageImpl implements ObjectStorage {
    private final SharedPreferences preferences;

    public ObjectStorageImpl(Context context) {
        // Using the application context ties the preferences to the app rather than to the
        // caller's lifecycle.
        preferences = context.getApplicationContext().getSharedPreferences("batch_objects", Context.MODE_PRIVATE);
    }

    @Override
    public boolean put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream, so toByteArray sees every byte written.
            out.close();
            // The result is whatever commit reports: true only when the value was written to
            // persistent storage.
            return preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Logger.error("Error while storing object " + key, e);
            return false;
        }
    }

    /**
     * @return the stored value, or null when there is none or it can no longer be read
     */
    @Override
    public Object get(String key) {
        String text = preferences.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            // Decodes with NO_WRAP to match how put encoded the text.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("Error while reading object " + key, e);
            return null;
        }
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
