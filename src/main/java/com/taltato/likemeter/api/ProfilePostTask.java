/*
 * Uploads the signed-in user's profile in the background and ignores the reply; the String
 * parameters go unused. It skips the account named likemeter and users without an ID, and it only
 * logs network errors.
 */
package com.taltato.likemeter.api;

import android.os.AsyncTask;
import android.util.Log;

import com.taltato.likemeter.User;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.UserSession;

import java.io.IOException;

public class ProfilePostTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        User user = UserSession.getClient();
        try {
            if (user.getUsername().equals("likemeter") || user.getId() == null) {
                AnalyticsHelper.logWarning("Got Likemeter user or ID missing after profile loaded");
                return null;
            }

            ProfilePostRequest profile = new ProfilePostRequest(user);
            ApiFactory.getApiService()
                    .sendProfileInfo(user.getUsername(), profile.toRequestBody())
                    .execute();
        } catch (IOException e) {
            AnalyticsHelper.logWarning(String.format("Failed to POST profile info: %s", e.getMessage()));
            Log.e("IOException", "Failed to POST profile info: " + e.toString());
        }
        return null;
    }
}
