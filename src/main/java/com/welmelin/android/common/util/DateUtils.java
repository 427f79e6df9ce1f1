package com.welmelin.android.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Calendar days from the date to today in the default time zone: 0 for today, 1 for
     * yesterday, negative for future days.
     */
    public static long daysDiffFromCurrentDate(Date date) {
        long diff = startOfDay(new Date()) - startOfDay(date);
        // Rounding absorbs the hour a daylight saving change adds to or takes from a day.
        return Math.round(diff / (double) android.text.format.DateUtils.DAY_IN_MILLIS);
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
