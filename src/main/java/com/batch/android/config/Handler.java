/*
 * Base of the cryptor types; it holds only the key, which subclasses can read.
 */
package com.batch.android.config;

/**
 * A body cryptor made by HandlerFactory, holding the key it was given.
 */
abstract class Handler {
    protected final String key;

    Handler(String key) {
        this.key = key;
    }
}
