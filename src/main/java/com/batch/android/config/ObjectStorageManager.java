/*
 * Lazily builds one shared ObjectStorageImpl and returns it until reset drops it.
 */
package com.batch.android.config;

import android.content.Context;

/**
 * Manager to keep a unique instance of ObjectStorage
 */
public final class ObjectStorageManager {
    private static ObjectStorage instance;

    public synchronized static ObjectStorage getInstance(Context c) {
        // Only the first call's context is used.
        if (instance == null) {
            instance = new ObjectStorageImpl(c);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }


}
