/*
 * Formats the current or previous month with its year in the device locale, returns this year's
 * and last year's numbers, and phrases a past or future time relative to now.
 */
package com.taltato.likemeter.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The month and year names of the stats periods, and relative times.
 */
public class DateHelper {

    public static String getCurrentMonthYear() {
        return monthYear(Calendar.getInstance());
    }

    public static String getLastMonthYear() {
        Calendar calendar = Calendar.getInstance();
        // Calendar rolls the year back as well, so in January this gives December of the previous
        // year.
        calendar.add(Calendar.MONTH, -1);
        return monthYear(calendar);
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getLastYear() {
        return getCurrentYear() - 1;
    }

    public static String getRelativeTime(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static String monthYear(Calendar calendar) {
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(calendar.getTime());
    }
}
