/*
 * Unchecked exception with a fixed message, so callers never need to declare it.
 */
package com.batch.android.config;

/**
 * Thrown when an automatic offer is to be delivered and no unlock listener is set.
 */
public class NoAutomaticRedeemListenerException extends RuntimeException {
    public NoAutomaticRedeemListenerException() {
        super("No BatchUnlockListener set");
    }
}
