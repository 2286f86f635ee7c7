/*
 * The identifier is what TaskScheduler uses to drop duplicates.
 */
package com.batch.android.config;

/**
 * A task for TaskScheduler, named by its identifier.
 */
public interface TaskRunnable extends Runnable {
    String getTaskIdentifier();
}
