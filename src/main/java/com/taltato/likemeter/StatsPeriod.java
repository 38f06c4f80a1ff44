/*
 * Holds the like and post totals for one stats period of a given Settings.Period type, built
 * directly or from a database row through fromCursor.
 */
package com.taltato.likemeter;

import android.database.Cursor;

import java.util.Date;

public class StatsPeriod {

    protected Long periodId;
    protected Date date;
    protected Long totalLikes;
    protected Long totalPosts;
    protected Settings.Period periodType;

    public StatsPeriod(Long periodId, Date date, Long totalLikes, Long totalPosts, Settings.Period periodType) {
        this.periodId = periodId;
        this.date = date;
        this.totalLikes = totalLikes;
        this.totalPosts = totalPosts;
        this.periodType = periodType;
    }

    /**
     * Expects columns id, date, total_likes, total_posts and period_type, with date in epoch
     * milliseconds. A row whose id and date both read as 0 yields null instead of a period, so
     * callers must check for null.
     */
    public static StatsPeriod fromCursor(Cursor cursor) {
        Long periodId = cursor.getLong(cursor.getColumnIndex("id"));
        Long date = cursor.getLong(cursor.getColumnIndex("date"));
        Long totalLikes = cursor.getLong(cursor.getColumnIndex("total_likes"));
        Long totalPosts = cursor.getLong(cursor.getColumnIndex("total_posts"));
        int periodType = cursor.getInt(cursor.getColumnIndex("period_type"));

        if (periodId == 0 && date == 0)
            return null;

        return new StatsPeriod(periodId, new Date(date), totalLikes, totalPosts, Settings.Period.fromInt(periodType));
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public Long getTotalPosts() {
        return totalPosts;
    }

    public Settings.Period getPeriodType() {
        return periodType;
    }
}
