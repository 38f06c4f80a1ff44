/*
 * Interstitial counterpart of the banner custom event contract with an added destroy;
 * InterstitialWebAdView creates implementations by reflection.
 */
package com.bravotra.sdk.events;

import android.content.Context;

import java.util.Map;

public interface InterstitialCustomEventHandler {

    void loadAd(Context context,InterstitialCustomEventListener listener, String parameter, Map<String, Object> params);

    void setListener(InterstitialCustomEventListener listener);
    void destroy();

}
