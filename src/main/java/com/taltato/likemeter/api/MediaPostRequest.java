/*
 * Wraps a list of posts with the app version, OS and language into a JSON body for the media
 * upload. Only @Expose fields are written, and that rule also covers the Post objects inside data.
 */
package com.taltato.likemeter.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.taltato.likemeter.Post;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MediaPostRequest {
    @Expose
    private List<Post> data;
    @Expose
    private String v = "2.1.3";
    @Expose
    private String os = "android";
    /**
     * Taken from the device locale when the instance is created, for example "en".
     */
    @Expose
    private String lang = Locale.getDefault().getLanguage();

    public static RequestBody createWithMediaList(List<Post> posts) {
        MediaPostRequest mediaPostRequest = new MediaPostRequest();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimestampAdapter())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        // Assigned after Gson is built but before toJson. If posts is null, the data key is left
        // out, because Gson skips null fields by default.
        mediaPostRequest.data = posts;
        String json = gson.toJson(mediaPostRequest);

        return RequestBody.create(MediaType.parse("text/plain"), json);
    }
}
