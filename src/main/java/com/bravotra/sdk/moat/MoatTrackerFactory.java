package com.bravotra.sdk.moat;

import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.WebAdTracker;

public class MoatTrackerFactory {
    /**
     * A viewability tracker of the web view, or null when the Moat library is not on the classpath.
     */
    public static WebAdTracker create(WebView webView) {
        try {
            return MoatFactory.create().createWebAdTracker(webView);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
