/*
 * Formats a Date as UTC text with milliseconds and a literal Z suffix.
 */
package com.batch.android.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the web services take them: ISO 8601 in UTC, with milliseconds.
 */
public final class DateFormatter {
    public static String format(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digits and separators the same on every device.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
