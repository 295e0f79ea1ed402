package com.brametia.scaryringtonestodays;

import java.util.Locale;

/**
 * Formats a play position or duration given in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        // Truncates to whole seconds. For example, 3725999 ms is 3725 s, which gives 1 h, 2 min, 5
        // s, shown as 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
