/*
 * String key-value store contract: set, get (optionally with default), remove, contains.
 */
package com.batch.android.config;

public interface Storage {
    boolean setString(String key, String value);

    String getString(String key);

    String getString(String key, String defaultValue);

    void remove(String key);

    boolean contains(String key);
}
