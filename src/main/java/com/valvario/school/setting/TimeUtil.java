package com.valvario.school.setting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting helpers.
 */
public class TimeUtil {

    /**
     * Formats a time in milliseconds in the device's time zone, e.g. with "yyyy-MM-dd HH:mm:ss".
     */
    public static String longToTimeStr(long time, String format) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; an invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }
}
