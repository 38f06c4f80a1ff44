/*
 * Shows a banner whose ad JSON is handed in directly. load() stores the JSON, posts onAdLoaded,
 * loads the tag page and derives the Moat flag from the JSON. The page reads the ad back through
 * getAd(). When the page later calls the no-argument onSuccess, this class only starts Moat
 * tracking and calls the page's moat_init.
 */
package com.bravotra.sdk.webad;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdView extends BaseBannerView {

    private String adJson;

    public BannerAdView(Context context, String tagUrl, int width, int height, String placementId, BannerListener listener) throws Exception{
        super(context, width, height, placementId);
        // Replaces the fixed page URL that BaseBannerView passes to its superclass.
        this.tagUrl = tagUrl;

        // A null listener keeps the no-op listener set by the base constructor.
        if (listener != null)
            this.listener = listener;
    }

    public void notifyLoaded() {

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                listener.onAdLoaded(BannerAdView.this);
            }
        });
    }

    /**
     * setMoatSupported runs right after loadUrl on the calling thread, while onSuccess reads
     * moatEnabled later on the main thread.
     */
    public void load(String adJson){
        this.adJson = adJson;
        notifyLoaded();
        loadUrl(tagUrl);
        setMoatSupported(adJson);
    }

    @Override
    protected JSONObject getAd() {

        JSONObject jsonObject = new JSONObject();


        try {
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            // If adJson is not valid object JSON, the put throws, so both "json" and the following
            // "closeButton" keys are missing from the result.
            jsonObject.put("json", new JSONObject(adJson));
            jsonObject.put("closeButton", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    @Override
    @JavascriptInterface
    public void onSuccess(){


        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {

                // Does not call onAdLoaded here, because load() already posted it.
                if (moatEnabled){
                    startMoatTracking();

                    DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

                    String packageName = deviceInfo.getPackageName();
                    // Hands the placement, app package and ad JSON to the page's Moat script
                    final String initMoatJs = "moat_init('"+placementId+"', '"+packageName+"' ,"+adJson+" );";

                    BannerAdView.this.evaluateJavascript(initMoatJs, null);
                }


            }
        });
    }
}
