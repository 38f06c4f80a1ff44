package com.taltato.likemeter.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltato.likemeter.ULMApplication;

/**
 * Screen views and events sent to the app's analytics.
 */
public class AnalyticsHelper {

    public static FirebaseAnalytics getInstance(Context context) {
        return FirebaseAnalytics.getInstance(context);
    }

    public static void setScreen(String screenName, Activity activity, String className) {
        ULMApplication.getAnalytics().setCurrentScreen(activity, screenName, className);
    }

    public static void logUserEvent(String action, String value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("value", value);
        ULMApplication.getAnalytics().logEvent("user_event", params);
    }

    public static void logWarning(String message) {
        Bundle params = new Bundle();
        params.putString("message", message);
        ULMApplication.getAnalytics().logEvent("warning", params);
    }

    public static void logShare(String target) {
        Bundle params = new Bundle();
        params.putString("method", target);
        ULMApplication.getAnalytics().logEvent("share", params);
    }
}
