/*
 * Key-value store contract for Serializable objects, with presence checks and removal.
 */
package com.batch.android.config;

import java.io.Serializable;

public interface ObjectStorage {
    boolean put(String key, Serializable value);

    Object get(String key);

    void remove(String key);

    boolean contains(String key);
}
