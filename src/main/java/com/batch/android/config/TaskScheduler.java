/*
 * Process-wide singleton built on one single-thread executor. It also keeps a set of identifiers
 * that are queued but not yet started.
 */
package com.batch.android.config;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a background thread. A task whose identifier is already waiting
 * is not scheduled twice.
 */
public final class TaskScheduler {
    private static TaskScheduler instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Set<String> pending = new HashSet<>();

    private TaskScheduler() {
    }

    public static synchronized TaskScheduler getInstance(Context context) {
        if (instance == null) {
            // Created under the class lock, so concurrent first calls all get the same instance.
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void schedule(final TaskRunnable task) {
        synchronized (pending) {
            // Set.add returns false when the identifier is already queued, so the duplicate is
            // logged and dropped.
            if (!pending.add(task.getTaskIdentifier())) {
                Logger.debug("Task " + task.getTaskIdentifier() + " already scheduled");
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    // The identifier is removed before the task runs. A task with the same
                    // identifier scheduled during this run is therefore queued again rather than
                    // dropped.
                    pending.remove(task.getTaskIdentifier());
                }
                task.run();
            }
        });
    }
}
