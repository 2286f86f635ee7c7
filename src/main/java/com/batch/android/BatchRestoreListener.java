/*
 * Success gives the features restored from earlier purchases; failure gives only a FailReason.
 */
package com.batch.android;

import java.util.List;

/**
 * Outcome of {@link Batch.Unlock#restore(BatchRestoreListener)}, called on the UI thread.
 */
public interface BatchRestoreListener {
    void onRestoreFailed(FailReason reason);

    void onRestoreSucceed(List<Feature> features);
}
