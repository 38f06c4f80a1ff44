/*
 * Builds the profile upload from the session User, the private-profile flag in app state, and the
 * total likes stored in the database, then serializes it with Gson into a request body. The
 * constructor reads app state and the database, and ProfilePostTask constructs it on its
 * background thread.
 */
package com.taltato.likemeter.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.taltato.likemeter.StatsPeriod;
import com.taltato.likemeter.ULMApplication;
import com.taltato.likemeter.User;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;
import com.taltato.likemeter.api.model.UserInfo;

import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ProfilePostRequest extends UserInfo {

    @Expose
    public String v = "2.1.3";
    @Expose
    public String os = "android";
    @Expose
    public String lang = Locale.getDefault().getLanguage();

    @Expose
    public Long count_media;
    @Expose
    public Long count_follows;
    @Expose
    public Long count_followed;

    public ProfilePostRequest(User user) {
        this.id = user.getId();
        this.username = user.getUsername();
        this.full_name = user.getDisplayName();
        this.profile_picture = user.getImageUrl();
        this.is_private = ULMApplication.getAppState().isPrivateProfile();

        // If no period is found, total_likes stays unset and Gson omits it from the JSON.
        StatsPeriod period = ULMApplication.getDatabase().findStatsPeriod(null);
        if (period != null) {
            this.total_likes = period.getTotalLikes();
        }

        // counts.followed_by takes user.getPosition() and counts.follows takes user.getStatus().
        // The count_* fields below repeat these three values at the top level.
        this.counts = new UserInfo.Counts();
        this.counts.media = user.getExtraCount();
        this.counts.followed_by = (long) user.getPosition();
        this.counts.follows = (long) user.getStatus();

        this.count_media = this.counts.media;
        this.count_follows = this.counts.follows;
        this.count_followed = this.counts.followed_by;
    }

    public RequestBody toRequestBody() {
        // No Expose filter is applied here, so every non-transient field is written, including
        // those inherited from UserInfo. Null fields are skipped.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimestampAdapter())
                .disableHtmlEscaping()
                .create();
        final String json = gson.toJson(this);

        return RequestBody.create(MediaType.parse("text/plain"), json);
    }
}
