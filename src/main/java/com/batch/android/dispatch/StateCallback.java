/*
 * Gets the current DispatchState; changes go through StateUpdater instead.
 */
package com.batch.android.dispatch;

/**
 * Reads the dispatcher state under its read lock.
 */
public interface StateCallback {
    void onState(DispatchState state);
}
