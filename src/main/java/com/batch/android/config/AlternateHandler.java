/*
 * Handler subclass that only passes its key to the base class.
 */
package com.batch.android.config;

/**
 * The cryptor of type {@link HandlerType#ALTERNATE}.
 */
class AlternateHandler extends Handler {
    AlternateHandler(String key) {
        super(key);
    }
}
