/*
 * Extends the profile upload with a purchase receipt and signature for a featured-profile post.
 * The receipt is sent as Base64 of its UTF-8 bytes. Serialization writes every field, not only the
 * @Expose ones.
 */
package com.taltato.likemeter.api;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltato.likemeter.User;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class FeaturedProfilePostRequest extends ProfilePostRequest {
    public String receipt;
    public String signature;

    public FeaturedProfilePostRequest(User user, String receipt, String signature) {
        super(user);
        try {
            // Base64.DEFAULT wraps long output with line breaks and ends it with a newline, and
            // the server receives that text as is. If UTF-8 were unsupported, receipt would be
            // sent as null.
            this.receipt = Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            this.receipt = null;
        }
        this.signature = signature;
    }

    @Override
    public RequestBody toRequestBody() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTimestampAdapter())
                .disableHtmlEscaping()
                .create();
        final String json = gson.toJson(this);

        return RequestBody.create(MediaType.parse("text/plain"), json);
    }
}
