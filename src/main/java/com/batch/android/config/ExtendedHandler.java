/*
 * Handler subclass that only passes its key to the base class.
 */
package com.batch.android.config;

/**
 * The cryptor of type {@link HandlerType#EXTENDED}.
 */
class ExtendedHandler extends Handler {
    ExtendedHandler(String key) {
        super(key);
    }
}
