/*
 * Handler subclass that only passes its key to the base class.
 */
package com.batch.android.config;

/**
 * The cryptor of type {@link HandlerType#STANDARD}.
 */
class StandardHandler extends Handler {
    StandardHandler(String key) {
        super(key);
    }
}
