// Stand-in for the Moat viewability SDK (an outside ad-measurement service): start() only records the options.
package com.moat.analytics.mobile.mat;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics instance = new MoatAnalytics();
    private MoatOptions options;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    /**
     * Stores options; starts nothing.
     */
    public void start(MoatOptions options, Application application) {
        this.options = options;
    }
}
