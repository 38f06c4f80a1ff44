/*
 * Two handlers whose methods do nothing, one for banners and one for interstitials, so a load
 * never calls its listener. WebAdViewTest names the banner one by its binary name Probes$Banner,
 * so renaming or moving these classes breaks that test.
 */
package com.bravotra.sdk.customevents;

import android.content.Context;

import com.bravotra.sdk.events.CustomEventHandler;
import com.bravotra.sdk.events.CustomEventListener;
import com.bravotra.sdk.events.InterstitialCustomEventHandler;
import com.bravotra.sdk.events.InterstitialCustomEventListener;

import java.util.Map;

/** Custom event handlers that the ad views find by name, for their tests. */
public class Probes {
    public static class Banner implements CustomEventHandler {
        public void loadAd(Context context, CustomEventListener listener, String parameter, Map<String, Object> params) { }
        public void setListener(CustomEventListener listener) { }
    }

    public static class BannerInterstitial implements InterstitialCustomEventHandler {
        public void loadAd(Context context, InterstitialCustomEventListener listener, String parameter, Map<String, Object> params) { }
        public void setListener(InterstitialCustomEventListener listener) { }
        public void destroy() { }
    }
}
