package com.bramerio.terpopuler.offline.terbaru;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss below an hour, h:mm:ss from an hour up; negative times count as 0. */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
