/*
 * Formats a duration in milliseconds as hours, minutes and seconds.
 */
package com.ralsavia;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "0:00", "1:05" or "1:02:03".
     */
    public static String format(int ms) {
        // Whole seconds, rounded down: 3723000 ms gives 3723 s, which is 1 hour, 3723/60%60 = 2
        // minutes and 3 seconds, so "1:02:03".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
