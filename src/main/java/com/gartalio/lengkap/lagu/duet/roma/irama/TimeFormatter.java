package com.gartalio.lengkap.lagu.duet.roma.irama;

import java.util.Locale;

/** Formats a play time for the player's time labels. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" below one hour, "h:mm:ss" from one hour on; a negative time (unknown) reads "0:00". */
    public static String format(int milliseconds) {
        if (milliseconds < 0) {
            return "0:00";
        }
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
