/*
 * Turns a millisecond count into a clock-style string, dropping the part below a second and adding
 * an hours field only from one hour on.
 */
package com.mivorio.dev800077.app987176;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; for example 65000 gives "1:05".
     * A negative time counts as 0.
     */
    public static String format(int ms)
    {
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        // Example: 3725000 ms gives 3725 s, so hours 1, minutes 62 % 60 = 2 and seconds 5, shown
        // as "1:02:05".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
