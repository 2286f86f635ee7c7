/*
 * Singleton that keeps the difference between server time and device time, so later reads follow
 * the server as the device clock advances.
 */
package com.batch.android.config;

import java.util.Date;

/**
 * The server's time, known once an answer has carried it: kept as an offset from this device's
 * clock.
 */
public final class ServerClock {
    private static final ServerClock instance = new ServerClock();

    private Long offset;

    public static ServerClock getInstance() {
        return instance;
    }

    public synchronized void setServerTime(long serverTime) {
        // For example, a server time of 10000 while the device reads 9000 stores 1000; a later
        // device reading of 9500 then gives 10500.
        offset = serverTime - System.currentTimeMillis();
    }

    public synchronized boolean hasServerDate() {
        return offset != null;
    }

    /**
     * Needs setServerTime to have run first, since offset stays null until then; hasServerDate
     * tells whether it has.
     */
    public synchronized Date getServerDate() {
        return new Date(System.currentTimeMillis() + offset);
    }
}
