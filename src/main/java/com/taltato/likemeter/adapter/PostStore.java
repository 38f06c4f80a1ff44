/*
 * SQLite access layer over three tables opened through DatabaseHelper: IGPosts (posts with like
 * counts), IGUsers, and LMResults (period totals). Readers return either an open cursor, lists
 * built row by row with Post.fromCursor or User.fromCursor, or a single mapped row. Writers insert
 * or replace rows, and clearTable and clearAll delete them. Each call asks the helper for a
 * database, and close releases the helper.
 */
package com.taltato.likemeter.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltato.likemeter.Post;
import com.taltato.likemeter.StatsPeriod;
import com.taltato.likemeter.User;
import com.taltato.likemeter.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PostStore {

    private DatabaseHelper dbHelper;

    public PostStore(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns the cursor open, sorted by likes_count descending; the caller owns it and must close
     * it. The columns are the same set Post.fromCursor reads in getTopPosts.
     */
    public Cursor getPostsCursor(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = "likes_count DESC";
        String [] columns = {"id", "date_processed", "post_date", "url", "image", "thumbnail", "likes_count"};
        Cursor cursor = db.query("IGPosts", columns, null, null, null, null, orderBy);
        return cursor;
    }

    /**
     * Returns null when no row is found. With a null date it selects MAX(date), so SQLite fills
     * the other columns from the row holding the latest date. Otherwise it matches the date
     * exactly in epoch milliseconds.
     */
    public StatsPeriod findStatsPeriod(Date date){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String [] columns;
        String where = null;
        if (date == null) {
            columns = new String[] {"id", "MAX(date) as date", "total_likes", "total_posts", "period_type"};
        } else {
            columns = new String[] {"id", "date", "total_likes", "total_posts", "period_type"};
            where = String.format(Locale.ENGLISH, "date = %d", date.getTime());
        }
        Cursor cursor = db.query("LMResults", columns, where, null, null, null, null);
        StatsPeriod statsPeriod = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                statsPeriod = StatsPeriod.fromCursor(cursor);
            }
            cursor.close();
        }
        return statsPeriod;
    }

    /**
     * limit must be non-null because it is turned into the SQL LIMIT string. Rows come back with
     * the highest likes_count first.
     */
    public List<User> getTopUsers(Long limit){
        List<User> users = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = "likes_count DESC";
        String [] columns = {"id", "name", "image", "likes_count"};
        Cursor cursor = db.query("IGUsers", columns, null, null, null, null, orderBy, limit.toString());
        while(cursor.moveToNext()){
            User item = User.fromCursor(cursor);
            users.add(item);
        }
        cursor.close();
        return users;
    }

    public List<Post> getTopPosts(Long limit, Date forDate){
        List<Post> posts = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = "likes_count DESC";
        String [] columns = {"id", "date_processed", "post_date", "url", "image", "thumbnail", "likes_count"};
        String where = null;
        // An exact millisecond match, so only posts stored with the very same processedDate are
        // returned.
        if (forDate != null) {
            where = String.format(Locale.ENGLISH, "date_processed = %d", forDate.getTime());
        }
        Cursor cursor = db.query("IGPosts", columns, where, null, null, null, orderBy, limit.toString());
        while(cursor.moveToNext()){
            Post item = Post.fromCursor(cursor);
            posts.add(item);
        }
        cursor.close();
        return posts;
    }

    public boolean insertStatsPeriod(StatsPeriod statsPeriod){
        // Fills in the current time when no date is set. This also changes the caller's object.
        if (statsPeriod.getDate() == null) {
            statsPeriod.setDate(new Date());
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", statsPeriod.getDate().getTime());
        cv.put("total_likes", statsPeriod.getTotalLikes());
        cv.put("total_posts", statsPeriod.getTotalPosts());
        // The period is stored as its int code, which Period.fromInt turns back into the constant.
        cv.put("period_type", statsPeriod.getPeriodType().toInt());
        long res = db.insert("LMResults", null, cv);
        return res != -1;
    }

    /**
     * Returns true whatever the delete affected.
     */
    public boolean clearTable(String tableName){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tableName, null, null);
        return true;
    }

    public boolean insertPost(String id, String url, String image, String thumbnail, Date processedDate, Date postDate, Long likeCount){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("date_processed", processedDate.getTime());
        cv.put("url", url);
        cv.put("image", image);
        cv.put("thumbnail", thumbnail);
        cv.put("post_date", postDate.getTime());
        cv.put("likes_count", likeCount);

        // With CONFLICT_REPLACE, a row that breaks a unique constraint is deleted and this row is
        // inserted. Both dates must be non-null since they are stored as epoch milliseconds.
        long res = db.insertWithOnConflict("IGPosts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return res != -1;
    }

    public boolean insertUser(User user){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("id", user.getId());
        cv.put("name", user.getUsername());
        cv.put("image", user.getImageUrl());
        cv.put("likes_count", user.getLikesCount());

        // Same replace-on-conflict rule as insertPost, so writing a user again overwrites the
        // stored row.
        long res = db.insertWithOnConflict("IGUsers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return res != -1;
    }

    public Post getTopPost() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = null;
        // No GROUP BY, so the aggregate gives one row, and SQLite takes the other columns from the
        // post with the highest likes_count.
        String [] columns = {"id", "date_processed", "post_date", "url", "image", "thumbnail", "MAX(likes_count) as likes_count"};
        Cursor cursor = db.query("IGPosts", columns, null, null, null, null, orderBy);
        Post post = null;
        // Returns null if the cursor has no first row.
        if(cursor.moveToFirst()){
            post = Post.fromCursor(cursor);
            cursor.close();
        }
        return post;
    }

    public StatsPeriod getTopPeriod(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String orderBy = null;
        // Like getTopPost, this relies on the MAX aggregate picking the row with the largest
        // total_likes for the other columns.
        String [] columns = {"id", "date", "MAX(total_likes) as total_likes", "total_posts", "period_type"};
        Cursor cursor = db.query("LMResults", columns, null, null, null, null, orderBy);
        StatsPeriod topPeriod = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                topPeriod = StatsPeriod.fromCursor(cursor);
            }
            cursor.close();
        }
        return topPeriod;
    }

    /**
     * Empties all three tables in this order, without a transaction; it always returns true.
     */
    public boolean clearAll(){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //delete from all tables
        db.delete("IGPosts", null, null);
        db.delete("IGUsers", null, null);
        db.delete("LMResults", null, null);

        return true;
    }

    /**
     * Closes the helper; cursors handed out by getPostsCursor belong to their callers.
     */
    public void close() {
        dbHelper.close();
    }
}
