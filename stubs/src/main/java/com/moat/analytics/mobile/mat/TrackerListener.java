// Stand-in for the Moat viewability SDK (an outside ad-measurement service): a tracker's listener.
package com.moat.analytics.mobile.mat;

public interface TrackerListener {
    void onTrackingFailedToStart(String s);

    void onTrackingStarted(String s);

    void onTrackingStopped(String s);
}
