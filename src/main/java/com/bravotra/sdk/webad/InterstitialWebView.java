/*
 * Shows an interstitial ad page inside a caller-supplied Activity. The constructor replaces the
 * base tag builder, either from a tracker map or from the view's size, placement and adapter. It
 * prepares the builder and creates a Moat tracker when tracking is enabled. start() loads the tag,
 * the page reads the ad and close-button flag via getAd(), and the page's callbacks are posted to
 * the main thread for the InterstitialListener. Closing stops tracking and finishes the Activity.
 */
package com.bravotra.sdk.webad;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.moat.MoatTrackerFactory;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.interstitial.InterstitialAd2;
import com.bravotra.sdk.interstitial.InterstitialListener;
import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.DeviceInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialWebView extends AdWebView {

    InterstitialListener listener;
    /**
     * Holds the same value the constructor passes to the superclass as moatEnabled.
     */
    boolean trackingEnabled = false;
    Activity activity;
    String adJson;
    boolean closeButton = false;
    WebAdTracker moatTracker;

    static class NoOpInterstitialListener implements InterstitialListener {

        @Override
        public void onAdReady(InterstitialAd2 bravoTraInterstitial) {

        }

        @Override
        public void onFail(String status) {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onClick() {

        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onFinished() {

        }
    }

    public InterstitialWebView(Activity activity, String tagUrl, InterstitialListener listener, String placementId, String json, int width, int height, boolean closeButton, boolean trackingEnabled, HashMap<String, String> fcTracker) throws Exception {
        super(activity, width, height, tagUrl, placementId, trackingEnabled);

        this.activity = activity;
        this.adJson = json;
        this.closeButton = closeButton;
        this.trackingEnabled = trackingEnabled;

        setListener(listener);
        addJavascriptInterface(this, "bravotra");

        if (fcTracker != null && fcTracker.size()>1){
            // A map with two or more entries, say size 2, builds the request from the map alone. A
            // null map or one with 0 or 1 entries takes the init path. There the adapter is still
            // "core", since setAdapter cannot have run yet.
            tagBuilder = new AdRequest2(fcTracker);
        }else {
            tagBuilder = new AdRequest2();
            tagBuilder.setContext(context);
            tagBuilder.init(this.width, this.height, this.placementId, this.adapter);
        }
        // Runs on both paths, after the builder is chosen.
        tagBuilder.prepare(this.context);

        if (this.trackingEnabled) {
            // Left null when tracking is off; every use checks both trackingEnabled and null.
            this.moatTracker = MoatTrackerFactory.create(this);
        }
    }

    private void setListener(InterstitialListener listener) {

        this.listener = listener == null ? new NoOpInterstitialListener(): listener;
    }

    /**
     * The page must call onSuccess, onFail or onClose itself; start only loads the URL.
     */
    public void start() {
        loadTag();
    }

    @Override
    void notifyClick() {
        listener.onClick();
    }

    @Override
    protected JSONObject getAd() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("json", new JSONObject(adJson));
            // The constructor's closeButton flag is handed to the page with the ad data.
            jsonObject.put("closeButton", closeButton);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @JavascriptInterface
    public void onClose() {
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                // Tracking is stopped before the listener is told and before the Activity is
                // finished.
                if (trackingEnabled && moatTracker != null)
                    moatTracker.stopTracking();
                listener.onClose();

                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void onFail(final String status) {

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                listener.onFail(status);
            }
        });

    }

    @JavascriptInterface
    public void onSuccess() {
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                // The listener hears of the load before tracking starts and moat_init is evaluated
                // on the page.
                listener.onAdLoaded();

                if (trackingEnabled && moatTracker != null) {
                    moatTracker.startTracking();

                    DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

                    String packageName = deviceInfo.getPackageName();
                    final String initMoatJs = "window.moat_init('"+placementId+"', '"+packageName+"' ," + adJson + " );";
                    InterstitialWebView.this.evaluateJavascript(initMoatJs, null);
                }
            }
        });
    }

}
