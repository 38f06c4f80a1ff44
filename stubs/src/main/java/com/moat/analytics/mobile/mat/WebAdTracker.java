// Stand-in for the Moat viewability SDK (an outside ad-measurement service): measures nothing, tells its
// listener when tracking starts and stops.
package com.moat.analytics.mobile.mat;

public class WebAdTracker {
    private TrackerListener listener;

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void startTracking() {
        // Measures nothing; only notifies the listener.
        if (listener != null) listener.onTrackingStarted("web ad");
    }

    public void stopTracking() {
        if (listener != null) listener.onTrackingStopped("web ad");
    }
}
