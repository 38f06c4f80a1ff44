/*
 * Plays a list of ads given as a JSON array string inside a caller-supplied Activity, handing it
 * to the page as "vastArray". The constructor builds the tag request as InterstitialWebView does,
 * and creates a Moat tracker when tracking is on. The page reports clicks, success, failure,
 * finish and close through the annotated methods, and these are forwarded to an
 * InterstitialListener. pause() and resume() pair the WebView lifecycle calls with the page's own
 * pause and resume functions.
 */
package com.bravotra.sdk.webad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.moat.MoatTrackerFactory;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.interstitial.InterstitialListener;
import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.DeviceInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastWebView extends AdWebView {

    InterstitialListener listener;
    Activity activity;
    String jsonArray;
    WebAdTracker moatTracker;

    /**
     * trackingEnabled reaches the superclass as moatEnabled, which decides whether a tracker is
     * created below.
     */
    public VastWebView(Activity activity, String tagUrl, int width, int height, String jsonArray, String placementId, InterstitialListener listener, boolean trackingEnabled, HashMap<String, String> fcTracker) throws Exception {
        super(activity, width, height, tagUrl, placementId, trackingEnabled);

        setListener(listener);

        this.activity = activity;
        this.jsonArray = jsonArray;
        addJavascriptInterface(this, "bravotra");

        // A map with more than one entry builds the request from the map; otherwise the builder is
        // set up from this view's size, placement and default adapter.
        if (fcTracker != null && fcTracker.size()>1){
            tagBuilder = new AdRequest2(fcTracker);
        }else {
            tagBuilder = new AdRequest2();
            tagBuilder.setContext(context);
            tagBuilder.init(this.width, this.height, this.placementId, this.adapter);
        }
        tagBuilder.prepare(this.context);

        if (this.moatEnabled) {
            this.moatTracker = MoatTrackerFactory.create(this);
        }
    }

    private void setListener(InterstitialListener listener) {
        // Reuses InterstitialWebView's package-private no-op listener when none is given.
        this.listener = listener == null ? new InterstitialWebView.NoOpInterstitialListener(): listener;
    }

    public void start() {
        loadTag();
    }

    public void pause(){
        // onPause runs at once on the calling thread, while the page's pause script is queued on
        // the main thread.
        onPause();

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {

                // The guard makes the call a no-op when the page defines no pause function.
                VastWebView.this.loadUrl( "javascript:if(window.pause) window.pause();" );

            }
        });
    }

    public void resume(){
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {

                // The page's resume script is queued before onResume, and both run in the same
                // main-thread task.
                VastWebView.this.loadUrl("javascript:if(window.resume) window.resume();");
                VastWebView.this.onResume();
            }
        });
    }

    @Override
    void notifyClick() {
        listener.onClick();
    }

    @Override
    protected JSONObject getAd() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Text that is not a JSON array leaves the result as an empty object.
            jsonObject.put("vastArray", new JSONArray(jsonArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Called by the page with the link to open; unlike the WebViewClient path it has no touch
     * check. Launch failures are logged, and the click is still reported.
     */
    @JavascriptInterface
    public void onClick(final String clickLink){

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(clickLink));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        }catch (Throwable t){
            Log.d("AdBanner","launch browser exception");
        }
        notifyClick();
    }

    @JavascriptInterface
    public void onClose() {

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {

                // Here the listener is told before tracking stops, the reverse of
                // InterstitialWebView.onClose.
                listener.onClose();

                if (moatEnabled && moatTracker != null)
                    moatTracker.stopTracking();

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
    public void onFinished() {

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {

                // Forwarded as its own callback, separate from onClose.
                listener.onFinished();

            }
        });

    }

    @JavascriptInterface
    public void onSuccess() {
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                listener.onAdLoaded();

                if (moatEnabled && moatTracker != null) {
                    moatTracker.startTracking();

                    DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

                    String packageName = deviceInfo.getPackageName();
                    // The raw jsonArray text is passed as the third argument, so it must be valid
                    // JavaScript for the script to run.
                    final String initMoatJs = "window.moat_init('"+placementId+"', '"+packageName+"' ," + jsonArray + " );";
                    VastWebView.this.evaluateJavascript(initMoatJs, null);
                }
            }
        });
    }

}
