/*
 * Formats times as local date-time text without a zone or milliseconds, and gives the default
 * zone's UTC offset in hours.
 */
package com.bravotra.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    public static String currentTimestamp() {
        // The pattern is applied in the default time zone, and the output carries no offset
        // marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = new Date().getTime();
        return dateFormat.format(now);
    }

    public static String formatTimestamp(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return dateFormat.format(time);
    }

    public static double timezoneOffsetHours() {
        TimeZone tz = TimeZone.getDefault();
        // offset at 15 ms after the epoch
        int offsetInMsGMT = tz.getOffset(15L);
        // Integer division truncates to whole minutes; for example, 19800000 ms gives 330 minutes
        // and the method returns 5.5.
        int offsetMinutesGMT = offsetInMsGMT/1000/60;
        return (double)offsetMinutesGMT/60;
    }
}
