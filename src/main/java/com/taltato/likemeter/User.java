/*
 * Represents a user with id, username, display name, avatar URL, like count and ranking fields,
 * created from a username, from explicit values, from a database row or from a Parcel.
 * writeToParcel and the Parcel constructor must stay in step: both use a four-string array, a
 * two-long array, then position, flags and status as ints, in that order, and CREATOR rebuilds
 * users through that constructor.
 */
package com.taltato.likemeter;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    protected String id;
    protected String username;
    protected String imageUrl;
    protected Long likesCount;

    private int position;
    private int status;
    private int flags;
    protected String displayName;
    private Long extraCount;

    public User(Parcel parcel) {
        String[] strData = new String[4];
        // readStringArray fills a preallocated array, so its length must equal the four strings
        // writeToParcel writes.
        parcel.readStringArray(strData);

        id = strData[0];
        username = strData[1];
        displayName = strData[2];
        imageUrl = strData[3];

        long[] numData = new long[2];
        parcel.readLongArray(numData);

        likesCount = numData[0];
        extraCount = numData[1];

        position = parcel.readInt();
        flags = parcel.readInt();
        status = parcel.readInt();
    }

    /**
     * Uses the username as display name and zero counts; id stays null.
     */
    public User(String username) {
        this.username = username;
        this.displayName = username;
        imageUrl = null;
        likesCount = 0L;
        extraCount = 0L;
    }

    /**
     * Leaves displayName null, so getDisplayName returns null unless setDisplayName is called.
     */
    public User(String id, String username, String imageUrl, Long likesCount) {
        this.id = id;
        this.username = username;
        this.imageUrl = imageUrl;
        this.likesCount = likesCount;
        extraCount = 0L;
        position = 0;
        status = 0;
        flags = 0;
    }

    /**
     * Maps the name column to username, not displayName, and also expects id, image and
     * likes_count columns.
     */
    public static User fromCursor(Cursor cursor) {
        String userId = cursor.getString(cursor.getColumnIndex("id"));
        String username = cursor.getString(cursor.getColumnIndex("name"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
        Long likesCount = cursor.getLong(cursor.getColumnIndex("likes_count"));

        return new User(userId, username, imageUrl, likesCount);
    }

    public String getId() {
        return id;
    }

    public void setPosition(int value) {
        position = value;
    }

    public void setLikesCount(Long value) {
        likesCount = value;
    }

    public void setId(String value) {
        id = value;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setExtraCount(Long value) {
        extraCount = value;
    }

    public void setImageUrl(String value) {
        imageUrl = value;
    }

    public void setStatus(int value) {
        status = value;
    }

    public Long getLikesCount() {
        return likesCount;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public Long getExtraCount() {
        return extraCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(new String[] {id, username, displayName, imageUrl});
        // Both Long fields are unboxed here, so a null likesCount or extraCount throws
        // NullPointerException; every constructor sets extraCount, but the four-value constructor
        // may pass likesCount through as null.
        parcel.writeLongArray(new long[]{likesCount, extraCount});
        parcel.writeInt(position);
        parcel.writeInt(flags);
        parcel.writeInt(status);
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
