/*
 * Keeps display counters for one module or module type, under the id given at construction.
 * update() records a display. getDailyCount() treats the stored daily count as stale once the last
 * display falls on another calendar day, so the daily figure resets lazily without any timer.
 */
package com.batch.android.module;

import java.util.Calendar;
import java.util.Date;

/**
 * How often a module, or a module type, was displayed: in all, and on the day of its last
 * display.
 */
public final class DisplayInfo {
    /**
     * Holds the module's moment id or the ModuleType's name, depending on the constructor used.
     */
    private final String id;

    private int globalCount;

    /**
     * This is the raw count for the day of lastDisplayDate; read it through getDailyCount, which
     * hides counts from earlier days.
     */
    private int dailyCount;

    private final Date firstDisplayDate;

    private Date lastDisplayDate;

    public DisplayInfo(String id, int globalCount, int dailyCount, Date firstDisplayDate, Date lastDisplayDate) {
        this.id = id;
        this.globalCount = globalCount;
        this.dailyCount = dailyCount;
        this.firstDisplayDate = firstDisplayDate;
        this.lastDisplayDate = lastDisplayDate;
    }

    public DisplayInfo(Module module) {
        this(module.getMomentId(), 0, 0, new Date(), new Date());
    }

    public DisplayInfo(ModuleType type) {
        this(type.toString(), 0, 0, new Date(), new Date());
    }

    /**
     * Counts one display now.
     */
    public void update() {
        // Going through getDailyCount makes the first display on a new day restart at 1: a stored
        // 5 from yesterday gives 0 + 1 = 1 rather than 6.
        dailyCount = getDailyCount() + 1;
        globalCount++;
        // Set only after the daily count is computed; setting it first would make yesterday's
        // count look like today's.
        lastDisplayDate = new Date();
    }

    public int getGlobalCount() {
        return globalCount;
    }

    /**
     * @return the displays of today, 0 when the last display was on another day
     */
    public int getDailyCount() {
        // Year and day of year are compared in the device's default time zone, so a display at
        // 23:59 and a read at 00:01 fall on different days.
        Calendar last = Calendar.getInstance();
        last.setTime(lastDisplayDate);
        Calendar now = Calendar.getInstance();
        boolean today = last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return today ? dailyCount : 0;
    }

    public Date getFirstDisplayDate() {
        return firstDisplayDate;
    }

    public Date getLastDisplayDate() {
        return lastDisplayDate;
    }

    @Override
    public String toString() {
        return id + ": " + globalCount + " in all, " + getDailyCount() + " today";
    }
}
