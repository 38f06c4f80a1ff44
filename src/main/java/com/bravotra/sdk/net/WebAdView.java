/*
 * Runs a banner ad request through the JavaScript engine and reports to a WebAdViewListener.
 * loadAd resets the per-ad state, loads the ad script and calls its fetchAd with the request JSON.
 * The script then calls back through onResponse, onError, fetchCustomEvent and
 * fetchCustomEventDone, and these post their listener calls to the main-looper handler.
 * fetchCustomEvent stores the handler and config that fetchCustomEventDone later needs to fire the
 * pixel and report the load.
 */
package com.bravotra.sdk.net;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.bravotra.sdk.analytics.AnalyticsManager;
import com.bravotra.sdk.events.CustomEventConfig;
import com.bravotra.sdk.events.CustomEventHandler;
import com.bravotra.sdk.events.CustomEventListener;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.task.ExceptionSafeRunnable;
import com.bravotra.sdk.util.AdHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAdView extends JavascriptEngine {
    private final Context context;
    protected CustomEventHandler customEventHandler;
    protected CustomEventConfig config;
    /**
     * loadAd clears this, and it is handed to onAdLoaded as it stands.
     */
    protected View adView;

    /**
     * The last ad object as JSON text; onResponse sets it and loadAd clears it.
     */
    private String adJson;

    public interface WebAdViewListener {
        void onAdReady(String adui, Double cpm);

        void onAdLoaded(CustomEventHandler customEventHandler, View view);


        void onAdFailed(Exception e);
    }

    private WebAdViewListener adListener;

    public WebAdView(Context context, JavascriptEngineListener listener) throws JsEngineException {
        super(context, listener);
        this.context = context;
        this.addInterface(new SystemInterface(context), "System");
    }

    public void loadAd(final String mfAdRequest, final AdRequest2 adRequest, final WebAdViewListener listener) {
        // Clearing all per-ad state stops fetchCustomEventDone and onResponse from reusing results
        // from an earlier load.
        this.adListener = listener;
        this.adView = null;
        this.customEventHandler = null;
        this.config = null;
        this.adJson = null;

        fetchResource(adRequest.getResourceUrl(mfAdRequest), new JsResultListener() {
            @Override
            public void onResult(Exception exception, String result) {

                handler.post(new ExceptionSafeRunnable(WebAdView.this.context) {
                    @Override
                    public void execute() {
                        if (exception != null) {
                            adListener.onAdFailed(exception);
                            return;
                        }
                        // The loaded script must define fetchAd; the request JSON is inserted as
                        // an object literal.
                        String expression = String.format("fetchAd(%s);", adRequest.toJson().toString());
                        WebAdView.this.evaluate(expression);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void fetchCustomEvent(final String jsonPixelInfo, String customEventParams, final String callbackId) {
        try {

            // A missing field makes parse return null, so the className access throws into the
            // catch, which replies to the script.
            final CustomEventConfig customEventConfig = CustomEventConfig.parse(new JSONObject(jsonPixelInfo));
            JSONObject jsonParams = new JSONObject(customEventParams);

            final Map<String, Object> customParams = new HashMap<String, Object>();
            // width and height must be integer values; the demographic keys are optional.
            customParams.put("width", jsonParams.getInt("width"));
            customParams.put("height", jsonParams.getInt("height"));
            if (jsonParams.has("demo_age")) customParams.put("demo_age", jsonParams.getInt("demo_age"));
            if (jsonParams.has("yob")) customParams.put("yob", jsonParams.getInt("yob"));
            if (jsonParams.has("demo_gender")) customParams.put("demo_gender", jsonParams.getString("demo_gender"));

            // Unlike the interstitial path, the class name is used with no suffix. For example,
            // "Foo" loads com.bravotra.sdk.customevents.Foo, which needs a public no-argument
            // constructor.
            Class<?> clazz = Class.forName("com.bravotra.sdk.customevents." + customEventConfig.className);
            Constructor<?> ctor = clazz.getConstructor();

            final CustomEventHandler customEventHandler = (CustomEventHandler) ctor.newInstance();
            this.customEventHandler = customEventHandler;
            this.config = customEventConfig;

            handler.post(new ExceptionSafeRunnable(WebAdView.this.context) {
                @Override
                public void execute() {
                    customEventHandler.loadAd(WebAdView.this.context, new CustomEventListener() {
                    }, customEventConfig.parameter, customParams);
                }
            });

        } catch (Exception e) {
            // The only reply sent on callbackId, and only on failure.
            invokeCallback(callbackId, quote(e.getLocalizedMessage()));
            return;
        }
    }


    @JavascriptInterface
    public void fetchCustomEventDone() {
        if (this.customEventHandler == null) return;
        handler.post(new ExceptionSafeRunnable(this.context) {
            @Override
            public void execute() {
                // Fires the pixel as a plain GET; the null callback id means no reply is
                // evaluated.
                request(config.pixel, "{}", "GET", null);
                adListener.onAdLoaded(customEventHandler, adView);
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
        handler.post(new ExceptionSafeRunnable(WebAdView.this.context) {
            @Override
            public void execute() {
                try {
                    // Parsing happens first, so malformed JSON fails before the analytics config
                    // is applied.
                    JSONObject jsonResponse = new JSONObject(response);

                    {
                        AnalyticsManager.getInstance().applyConfig(response);
                    }


                    if( jsonResponse.has("ad")){
                        // "ad" must be a JSON object that holds a "request" object; otherwise
                        // getJSONObject throws and onAdFailed is called.
                        JSONObject ad = jsonResponse.getJSONObject("ad");
                        adJson = ad.toString();
                        if( ad.getJSONObject("request").has("userMetadata") ){
                            JSONObject userMetadata = ad.getJSONObject("request").getJSONObject("userMetadata");
                        }
                    }

                    // Reports the stored ad JSON together with the CPM extracted from the full
                    // response.
                    if( adJson != null ) {
                        adListener.onAdReady(adJson, AdHelper.extractCpm(jsonResponse));
                    }
                }catch (JSONException e){
                    adListener.onAdFailed(e);
                }
            }
        });
    }
}
