// Stand-in for the Moat viewability SDK (an outside ad-measurement service): makes web ad trackers.
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        // Ignores the WebView here.
        return new WebAdTracker();
    }
}
