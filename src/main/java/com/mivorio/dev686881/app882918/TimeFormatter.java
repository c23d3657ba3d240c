package com.mivorio.dev686881.app882918;

import java.util.Locale;

/** Shows a time in milliseconds as minutes and seconds, "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
