/*
 * Lazily builds one shared StorageImpl and returns it until reset drops it; later contexts are
 * ignored.
 */
package com.batch.android.config;

import android.content.Context;

/**
 * Manager to keep a unique instance of Storage
 */
public final class StorageManager {
    private static Storage instance;

    public synchronized static Storage getInstance(Context c) {
        if (instance == null) {
            instance = new StorageImpl(c);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }


}
