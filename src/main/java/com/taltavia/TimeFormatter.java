package com.taltavia;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
