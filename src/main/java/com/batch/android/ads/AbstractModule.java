/*
 * Base for SDK modules: subclasses supply a name, a status and a start. The stop, onStopped and
 * onShutdown hooks do nothing unless overridden, and getPendingImpressions returns nothing unless
 * overridden.
 */
package com.batch.android.ads;

import com.batch.android.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the SDK, which Batch starts with its own start and stops with its own stop.
 */
public abstract class AbstractModule {
    public abstract String getModuleName();

    /**
     * @return 1 when the module can work, 0 otherwise
     */
    public abstract int getStatus();

    public abstract void start();

    public void stop() {
    }

    /**
     * Called once stop() has run.
     */
    public void onStopped() {
    }

    /**
     * Called when the SDK shuts down, to release what the module holds.
     */
    public void onShutdown() {
    }

    /**
     * @return the module's events waiting to be sent
     */
    public List<Event> getPendingImpressions() {
        // Returns a fresh empty list on each call, so a caller can add to it without affecting any
        // shared state.
        return new ArrayList<>();
    }
}
