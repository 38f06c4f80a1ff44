package com.taltato.likemeter.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.taltato.likemeter.ULMApplication;
import com.taltato.likemeter.User;

/**
 * The signed-in user, kept in the preferences.
 */
public class UserSession {
    private static final String USER_KEY = "sessionUser";

    /**
     * The saved user, or the app's own "likemeter" user when none is saved.
     */
    public static User getClient() {
        // Reads through the application context, so no Context is needed here; saveUser writes to
        // the same default preferences.
        String json = PreferenceManager.getDefaultSharedPreferences(ULMApplication.getAppContext()).getString(USER_KEY, null);
        // The fallback user is built anew on each call and never saved.
        return json == null ? new User("likemeter") : new Gson().fromJson(json, User.class);
    }

    /**
     * A null user clears the session.
     */
    public static void saveUser(Context context, User user) {
        // Putting null removes the key, so getClient falls back to its default user.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(USER_KEY, user == null ? null : new Gson().toJson(user))
                .apply();
    }
}
