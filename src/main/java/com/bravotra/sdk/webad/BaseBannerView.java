/*
 * Hosts banner ad pages in a WebView and sends the page's callbacks to a BannerListener. The view
 * registers itself as a JavaScript interface, so the page calls onSuccess and onFail. Those calls
 * are posted to the main thread, and a failure message picks between the no-fill and failure
 * callbacks. Moat analytics starts at construction when the context is an Activity. Per-ad
 * tracking starts on success if the "moat" field of the ad JSON enabled it. A missing Moat library
 * is tolerated by catching NoClassDefFoundError.
 */
package com.bravotra.sdk.webad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatAnalytics;
import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.MoatOptions;
import com.moat.analytics.mobile.mat.TrackerListener;
import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBannerView extends AdWebView {

    /**
     * Replaced on every startMoatTracking call; stays null when the Moat classes are missing.
     */
    WebAdTracker moatTracker = null;
    /**
     * Never null through the constructor or setListener, so callbacks need no null checks.
     */
    BannerListener listener;

    public static class NoOpBannerListener implements BannerListener {

        @Override
        public void onAdLoaded(View view) {

        }

        @Override
        public void onAdFailed(View view, String errorMessage) {

        }

        @Override
        public void onAdClicked(View view) {

        }

        @Override
        public void onAdNoFill(View view) {

        }
    }

    /**
     * Passes a fixed tag page URL with Moat disabled, then registers this view under the name
     * "bravotra" so the page can call the annotated methods.
     */
    public BaseBannerView(Context context, int width, int height, String placementId) throws Exception{
        super(context, width, height, "https://sdk.tag-host.example/dist/tagBanner.html", placementId, false);

        // The returned instance is discarded here; later code fetches it again with the same call.
        DeviceInfo.getInstance(context);

        listener = new NoOpBannerListener();

        addJavascriptInterface(this, "bravotra");

        setup();


    }

    /**
     * Returns null when the Moat library is absent; the tracker's listener only logs state
     * changes.
     */
    private static WebAdTracker createMoatTracker(WebView webView){
        WebAdTracker moatTracker = null;

        try {
            moatTracker = MoatFactory.create().createWebAdTracker(webView);
            moatTracker.setListener(new TrackerListener() {
                @Override
                public void onTrackingFailedToStart(String s) {
                    Log.d("MoatTracker", "onTrackingFailedToStart");
                }

                @Override
                public void onTrackingStarted(String s) {
                    Log.d("MoatTracker", "onTrackingStarted");
                }

                @Override
                public void onTrackingStopped(String s) {
                    Log.d("MoatTracker", "onTrackingStopped");
                }
            });

        }catch (NoClassDefFoundError e){
            // Moat library is not on the classpath
            moatTracker = null;
        }
        return moatTracker;
    }



    /**
     * Requires an Activity to reach its Application; for any other context nothing starts. Ad ID
     * and location collection are disabled.
     */
    private static void startMoat(Context context){
        if (!(context instanceof Activity)){
            return;
        }
        try {
            MoatOptions options = new MoatOptions();

            options.disableAdIdCollection = true;
            options.disableLocationServices = true;

            MoatAnalytics.getInstance().start(options, ((Activity) context).getApplication());

            Log.d("startMoat", "Starting MoatAnalytics");

        }catch (NoClassDefFoundError e) {
            Log.e("startMoat", "NO MOAT!!!");
        }

    }

    /**
     * Called at the end of the constructor; subclasses may extend it.
     */
    protected void setup() {



        startMoat(context);
    }

    /**
     * Creates a fresh tracker each time, so calling it twice makes a second tracker.
     */
    void startMoatTracking() {

        this.moatTracker = createMoatTracker(this);

        if (moatTracker != null){
            moatTracker.startTracking();
        }
    }

    public interface BannerListener {
        void onAdLoaded(View view);

        void onAdFailed(View view, String errorMessage);

        void onAdClicked(View view);

        void onAdNoFill(View view);
    }

    /**
     * Only the exact message "No Ad Available" counts as no fill, and every other text goes to
     * onAdFailed. A null message throws inside the runnable, and ExceptionSafeRunnable reports it.
     */
    void dispatchFailure(final BaseBannerView view, final String message) {
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                if (message.equals("No Ad Available")){
                    listener.onAdNoFill(view);
                }else {
                    listener.onAdFailed(view, message);
                }

            }
        });
    }

    @Override
    void notifyClick() {
        listener.onAdClicked(this);
    }

    @Override
    protected JSONObject getAd() {
        return null;
    }

    @JavascriptInterface
    public void onFail(final String message) {
        Log.w("onFail", "onFail: " + message);
        dispatchFailure(this, message);
    }

    @JavascriptInterface
    public void onSuccess() {
        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                listener.onAdLoaded(BaseBannerView.this);
            }
        });
    }

    /**
     * The Moat flag is set on the JavaScript thread before the post, so the runnable sees it when
     * it checks moatEnabled.
     */
    @JavascriptInterface
    public void onSuccess(String adJson) {

        setMoatSupported(adJson);

        mainHandler.post(new ExceptionSafeRunnable(context) {
            @Override
            public void execute() {
                if (moatEnabled){
                    startMoatTracking();
                }
                listener.onAdLoaded(BaseBannerView.this);
            }
        });
    }

    public void setListener(BannerListener listener) {

        // Null is replaced by a no-op listener.
        this.listener = listener == null ? new NoOpBannerListener(): listener;
    }

    /**
     * Only sets the flag to true: {"moat":1} enables it, {"moat":0} or a missing key leaves it as
     * it was, and invalid JSON is printed and ignored.
     */
    void setMoatSupported(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.has("moat") && jsonObject.getInt("moat") == 1){
                moatEnabled = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setParams(AdRequest2 adRequest){
        // A null request or one with no parameters is ignored; otherwise its parameters are added
        // to those used when the tag URL is built.
        if (adRequest == null || adRequest.getParams().size()<=0 ) return;

        tagBuilder.addParams(adRequest.getParams());
    }
}
