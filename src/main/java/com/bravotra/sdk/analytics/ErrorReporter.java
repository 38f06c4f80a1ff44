package com.bravotra.sdk.analytics;

import android.content.Context;
import android.webkit.WebSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands crashes to AnalyticsManager.logCrash as cause, error_message and stack.
 */
public class ErrorReporter {

    private static boolean installed = false;

    /**
     * Reports uncaught exceptions, then hands them on to the handler that was there before.
     */
    public static synchronized void init(final Context context) {
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                report(context, throwable, null);
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static void report(Context context, Throwable throwable, String extra) {
        try {
            JSONArray stack = new JSONArray();
            for (StackTraceElement element : throwable.getStackTrace()) {
                stack.put(element.toString());
            }
            JSONObject reason = new JSONObject();
            reason.put("cause", throwable.getClass().getName());
            reason.put("error_message", String.valueOf(throwable.getMessage()));
            reason.put("stack", stack);
            if (extra != null) reason.put("extra", extra);
            AnalyticsManager.getInstance().logCrash(reason);
        } catch (JSONException ignored) { }
    }

    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            return System.getProperty("http.agent", "");
        }
    }
}
