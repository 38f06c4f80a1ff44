/*
 * Carries one post's identity, link, two image URLs, creation time, like count and processing
 * time. Gson can fill the annotated fields from JSON keys such as img_norm_res, while fromCursor
 * builds the same object from a database row. processedDate has no serialization annotations and
 * is set only through the constructor, fromCursor or setProcessedDate.
 */
package com.taltato.likemeter;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Post {
    @SerializedName("id") @Expose
    public String id;

    @SerializedName("link") @Expose
    public String link;

    @SerializedName("img_norm_res") @Expose
    private String normResUrl;

    @SerializedName("img_low_res") @Expose
    private String lowResUrl;

    @SerializedName("created_time") @Expose
    private Date createdTime;

    /**
     * Null means not yet processed, which is exactly what hasProcessedDate checks.
     */
    private Date processedDate;

    @SerializedName("count_likes") @Expose
    private Long likesCount;

    public Post(String id, String link, String normResUrl, String lowResUrl, Date createdTime, Date processedDate, Long likesCount) {
        this.id = id;
        this.link = link;
        this.normResUrl = normResUrl;
        this.lowResUrl = lowResUrl;
        this.createdTime = createdTime;
        this.processedDate = processedDate;
        this.likesCount = likesCount;
    }

    /**
     * Reads columns by name, so the query must select id, date_processed, url, image, thumbnail,
     * post_date and likes_count; url feeds link, and image and thumbnail feed the two image URLs.
     * Both timestamps are epoch milliseconds wrapped in Date, so every post built here has a
     * non-null processedDate.
     */
    public static Post fromCursor(Cursor cursor) {
        String postId = cursor.getString(cursor.getColumnIndex("id"));
        Long processedDate = cursor.getLong(cursor.getColumnIndex("date_processed"));

        String postUrl = cursor.getString(cursor.getColumnIndex("url"));
        String normResUrl = cursor.getString(cursor.getColumnIndex("image"));
        String lowResUrl = cursor.getString(cursor.getColumnIndex("thumbnail"));

        Long createdTime = cursor.getLong(cursor.getColumnIndex("post_date"));
        Long likesCount = cursor.getLong(cursor.getColumnIndex("likes_count"));

        return new Post(
                postId, postUrl,
                normResUrl, lowResUrl,
                new Date(createdTime),
                new Date(processedDate),
                likesCount
        );
    }

    public String getId() {
        return id;
    }

    public void setProcessedDate(Date processedDate) {
        this.processedDate = processedDate;
    }

    public String getNormResUrl() {
        return normResUrl;
    }

    public String getLowResUrl() {
        return lowResUrl;
    }

    public Long getLikesCount() {
        return likesCount;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getLink() {
        return link;
    }

    public Boolean hasProcessedDate() {
        return (processedDate != null);
    }
}
