/*
 * Gets the current state and returns the state to store next, or null for no change.
 */
package com.batch.android.dispatch;

/**
 * Computes the next dispatcher state under its write lock; null leaves the state unchanged.
 */
public interface StateUpdater {
    DispatchState update(DispatchState state);
}
