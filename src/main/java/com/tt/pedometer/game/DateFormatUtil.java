/*
 * Formats epoch milliseconds with the caller's pattern, building a new SimpleDateFormat on every
 * call with Locale.US so month and day names do not follow the device language.
 */
package com.tt.pedometer.game;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatUtil {

    private DateFormatUtil() {
    }

    /**
     * Formats the time in the device's local time zone.
     */
    public static String format(long millis, String pattern) {
        // A fresh formatter per call means no formatter state is ever shared between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
