package com.taltato.likemeter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The photo service's access token of the signed-in account.
 */
public class SessionPreferences {
    private final SharedPreferences prefs;

    private SessionPreferences(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Every call gives a new wrapper, but all of them read the same "session" file.
     */
    public static SessionPreferences getInstance(Context context) {
        return new SessionPreferences(context);
    }

    public String getToken() {
        // Null when no token was ever saved or the account signed out.
        return prefs.getString("accessToken", null);
    }

    /**
     * A null token signs the account out.
     */
    public void setToken(String token) {
        // apply writes to disk later, but getToken in this process sees the new value at once.
        prefs.edit().putString("accessToken", token).apply();
    }
}
