/*
 * Drives an interstitial ad request through the JavaScript engine and reports the outcome to an
 * InterstitialWebAdViewListener. loadAd fetches and runs the ad script, then calls the script's
 * fetchAd with the request JSON. The script answers through the annotated bridge methods, which
 * post their listener calls to the main-looper handler. fetchCustomEvent creates a handler class
 * by name and stores it with its config, and fetchCustomEventDone later uses that pair to fire the
 * pixel and report the load, so it acts only after a successful fetchCustomEvent.
 */
package com.bravotra.sdk.net;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.sdk.analytics.AnalyticsManager;
import com.bravotra.sdk.events.CustomEventConfig;
import com.bravotra.sdk.events.InterstitialCustomEventHandler;
import com.bravotra.sdk.events.InterstitialCustomEventListener;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.AdHelper;
import com.bravotra.sdk.util.VideoProxy;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialWebAdView extends JavascriptEngine {
    private final Context context;
    protected InterstitialCustomEventHandler interstitialHandler;
    protected CustomEventConfig config;
    /**
     * Taken from VideoProxy.getInstance; when it is null, cacheVideoURL hands the script back the
     * URL it was given.
     */
    VideoProxy videoCache;

    public interface InterstitialWebAdViewListener {
        void onAdReady(String adui, String type, String moat, Double cpm);

        void onAdLoaded(InterstitialCustomEventHandler interstitialHandler);

        void onAdFailed(Exception e);
    }

    private InterstitialWebAdViewListener adListener;

    public InterstitialWebAdView(Context context, JavascriptEngineListener listener) throws JsEngineException {
        super(context, listener);
        this.context = context;
        videoCache=VideoProxy.getInstance(context);
        // Exposed to scripts under the name "System", alongside the "Android" bridge that the base
        // class registers.
        this.addInterface(new SystemInterface(context), "System");
    }

    public void loadAd(final String mfAdRequest, final AdRequest2 adRequest, final InterstitialWebAdViewListener listener) {
        // Clearing the custom-event state from any earlier load stops fetchCustomEventDone from
        // reporting a stale handler.
        this.adListener = listener;
        this.interstitialHandler = null;
        this.config = null;

        fetchResource(adRequest.getResourceUrl(mfAdRequest),
                new JsResultListener() {
                    @Override
                    public void onResult(Exception exception, String result) {
                        // Posted to the main-looper handler so that both the failure callback and
                        // the following evaluate run on that thread.
                        handler.post(new ExceptionSafeRunnable(InterstitialWebAdView.this.context) {
                            @Override
                            public void execute() {
                                if (exception != null) {
                                    adListener.onAdFailed(exception);
                                    return;
                                }
                                // The script loaded just before must define fetchAd; the request
                                // JSON is inserted as an object literal.
                                String expression = String.format("fetchAd(%s);", adRequest.toJson().toString());
                                InterstitialWebAdView.this.evaluate(expression);
                            }
                        });
                    }
                }
        );
    }

    @JavascriptInterface
    public String cacheVideoURL( String url){
        if(videoCache!=null) return videoCache.getProxyUrl(url, false);
        return url;
    }

    @JavascriptInterface
    public void fetchCustomEvent(final String jsonPixelInfo, String customEventParams, final String callbackId) {
        try {

            // When a field is missing, parse returns null and the className access below throws.
            // The catch then sends the exception's message to the script callback.
            final CustomEventConfig customEventConfig = CustomEventConfig.parse(new JSONObject(jsonPixelInfo));
            JSONObject jsonParams = new JSONObject(customEventParams);

            final Map<String, Object> customParams = new HashMap<String, Object>();
            // width and height are required integers, and a missing or non-integer value throws
            // into the catch; the demographic keys are optional.
            customParams.put("width", jsonParams.getInt("width"));
            customParams.put("height", jsonParams.getInt("height"));
            if (jsonParams.has("demo_age")) customParams.put("demo_age", jsonParams.getInt("demo_age"));
            if (jsonParams.has("yob")) customParams.put("yob", jsonParams.getInt("yob"));
            if (jsonParams.has("demo_gender")) customParams.put("demo_gender", jsonParams.getString("demo_gender"));

            // The class must live in the customevents package, be named className plus
            // "Interstitial" and have a public no-argument constructor. For example, className
            // "Foo" loads com.bravotra.sdk.customevents.FooInterstitial.
            Class<?> clazz = Class.forName("com.bravotra.sdk.customevents." + customEventConfig.className + "Interstitial");
            Constructor<?> ctor = clazz.getConstructor();

            final InterstitialCustomEventHandler interstitialHandler = (InterstitialCustomEventHandler) ctor.newInstance();
            // Stored before the load is posted so that fetchCustomEventDone can find them.
            this.interstitialHandler = interstitialHandler;
            this.config = customEventConfig;
            handler.post(new ExceptionSafeRunnable(InterstitialWebAdView.this.context) {
                @Override
                public void execute() {
                    interstitialHandler.loadAd(InterstitialWebAdView.this.context, new InterstitialCustomEventListener() {
                    }, customEventConfig.parameter, customParams);
                }
            });

        } catch (Exception e) {
            // The only path that answers callbackId; a null message reaches the script as the
            // string "null" through quote.
            invokeCallback(callbackId, quote(e.getLocalizedMessage()));
            return;
        }
    }


    @JavascriptInterface
    public void fetchCustomEventDone() {
        if (this.interstitialHandler == null) return;
        handler.post(new ExceptionSafeRunnable(this.context) {
            @Override
            public void execute() {
                // Fires the pixel as a GET with no added query parameters; the null callback id
                // makes invokeCallback skip any reply.
                request(config.pixel, "{}", "GET", null);
                adListener.onAdLoaded(interstitialHandler);
            }
        });
    }

    @JavascriptInterface
    public void onError(final String error) {
        handler.post(new ExceptionSafeRunnable(this.context) {
            @Override
            public void execute() {
                adListener.onAdFailed(new Exception(error));
            }
        });
    }

    @JavascriptInterface
    public void onResponse(final String response) {
        handler.post(new ExceptionSafeRunnable(InterstitialWebAdView.this.context) {
            @Override
            public void execute() {
                try {
                    // The analytics config is applied from the raw text before parsing, so it runs
                    // even when the JSON parsing below fails.
                    AnalyticsManager.getInstance().applyConfig(response);

                    JSONObject jsonResponse = new JSONObject(response);
                    String ad = null;
                    String type = null;
                    String moat = null;
                    if (jsonResponse.has("ad")) {
                        // toString accepts "ad" as either an object or a string. Once "ad" is
                        // present, "type" is required, and its absence ends in onAdFailed.
                        ad = jsonResponse.get("ad").toString();
                        type = jsonResponse.getString("type");
                        if(jsonResponse.has("moat")){ // default to "0" when the response has no moat value
                            moat = jsonResponse.getString("moat");
                        }else{
                            moat = "0";
                        }
                    }
                    // A response without "ad" reports nothing to the listener.
                    if (ad != null) adListener.onAdReady(ad, type, moat, AdHelper.extractCpm(jsonResponse));
                } catch (JSONException e) {
                    adListener.onAdFailed(e);
                }
            }
        });
    }
}
