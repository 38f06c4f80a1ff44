/*
 * Contract for a banner custom event, which WebAdView creates by reflection and then asks to load
 * with a listener, a parameter string and a map of size and demographic values.
 */
package com.bravotra.sdk.events;

import android.content.Context;

import java.util.Map;

public interface CustomEventHandler {

    void loadAd(Context context, CustomEventListener listener, String parameter, Map<String, Object> params);

    void setListener(CustomEventListener listener);
}
