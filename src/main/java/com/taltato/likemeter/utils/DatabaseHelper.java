/*
 * Opens or creates the app's SQLite file at schema version 1. On creation it makes three tables:
 * posts and users, each keyed by a text id and carrying a likes count, and result rows with an
 * autoincrement id, a date, like and post totals and a period type.
 */
package com.taltato.likemeter.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local tables that PostStore reads and writes: posts, likers and the totals of each run.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "likemeter.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IGPosts (id TEXT PRIMARY KEY, date_processed INTEGER, post_date INTEGER, url TEXT, image TEXT, thumbnail TEXT, likes_count INTEGER)");
        db.execSQL("CREATE TABLE IGUsers (id TEXT PRIMARY KEY, name TEXT, image TEXT, likes_count INTEGER)");
        db.execSQL("CREATE TABLE LMResults (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, total_likes INTEGER, total_posts INTEGER, period_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
