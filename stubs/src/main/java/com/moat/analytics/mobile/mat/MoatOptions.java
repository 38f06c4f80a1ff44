// Stand-in for the Moat viewability SDK (an outside ad-measurement service): its start options.
package com.moat.analytics.mobile.mat;

public class MoatOptions {
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
}
