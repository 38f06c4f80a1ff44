/*
 * Provides the base WebView for the SDK's ad pages. The constructor opens an analytics session,
 * sets up error reporting and stores the size and tag URL. It then sizes the view and configures
 * the web settings, the link handling and the touch tracking. Subclasses supply the ad JSON
 * through getAd(), which the page reads via adJSONString(), and they turn clicks into listener
 * callbacks through notifyClick(). They also post page callbacks to the main thread with
 * mainHandler. loadTag() builds the final URL from tagBuilder's parameters and the stored tag URL.
 */
package com.bravotra.sdk.webad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.sdk.analytics.AnalyticsManager;
import com.bravotra.sdk.analytics.ErrorReporter;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.util.DisplayUtils;

import org.json.JSONObject;

public abstract class AdWebView extends WebView {

    Context context;
    AdRequest2 tagBuilder;
    Handler mainHandler;
    boolean initialized;
    int width;
    int height;
    String placementId;
    /**
     * Set to true by the touch listener and never reset in this code; until then
     * shouldOverrideUrlLoading drops every navigation.
     */
    boolean userTouched = false;
    /**
     * Used as the log tag in loadTag and passed to the tag builder's init by the interstitial
     * subclasses; defaults to "core".
     */
    String adapter;
    String tagUrl;
    /**
     * Set from the constructor; BaseBannerView may later switch it to true from the ad JSON.
     */
    boolean moatEnabled;

    /**
     * Fields are assigned before setupLayout runs, because it reads width, height and context.
     */
    public AdWebView(Context context, int width, int height, String tagUrl, String placementId, boolean moatEnabled) throws Exception {
        super(context);

        AnalyticsManager.getInstance().startSession(context, placementId, null);

        ErrorReporter.init(context);

        initialized = false;
        this.tagUrl = tagUrl;
        this.placementId = placementId;
        this.context = context;
        this.width = width;
        this.height = height;

        tagBuilder = new AdRequest2();

        // Methods annotated @JavascriptInterface run on a WebView background thread, so subclasses
        // post listener and view work through this main-looper handler.
        mainHandler = new Handler(this.context.getMainLooper() );

        adapter = "core";
        this.moatEnabled = moatEnabled;

        setupLayout();
    }

    private void setWebViewSettings(final AdWebView webView) {

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Turns on remote debugging of web contents only on KitKat and later and only for
        // debuggable app builds; the setting is process-wide because the call is static.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); // Use "DOM storage" API
        // Compatibility mode lets an HTTPS page load some HTTP subresources; the API exists only
        // from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Lets the page start media without a user gesture.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            // Returns true on every path, so the WebView itself never navigates; after a touch the
            // URL is handed to an external activity instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links are opened in the browser only after the user touched the view
                if (!webView.userTouched) return true;

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // NEW_TASK is needed because the stored context need not be an Activity; if
                    // startActivity throws, the failure is only logged and notifyClick still runs.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webView.context.startActivity(i);
                }catch (Throwable t){
                    Log.d("AdBanner","launch browser exception");
                }
                notifyClick();
                return true; //override
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult jsResult) {
                // Cancelling and returning true suppresses every alert, confirm and prompt dialog;
                // the page sees them as dismissed.
                jsResult.cancel();
                return true;
            }
            @Override
            public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult jsResult) {
                jsResult.cancel();
                return true;
            }
            @Override
            public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult jsPromptResult) {
                jsPromptResult.cancel();
                return true;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                webView.userTouched = true;
                // Returning false leaves the event to the WebView, so scrolling and clicks still
                // reach the page.
                return false;
            }
        });
    }

    /**
     * Called by the page through the registered JavaScript interface; it serializes whatever
     * getAd() builds.
     */
    @JavascriptInterface
    public String adJSONString(){
        return getAd().toString();
    }

    abstract void notifyClick();

    /**
     * Width and height are in dp and are converted to pixels for the layout params.
     */
    protected void setupLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                DisplayUtils.dpToPx(width, context),
                DisplayUtils.dpToPx(height, context)
        );

        setLayoutParams(layoutParams);

        setWebViewSettings(this);
    }

    public void loadTag() {
        // The URL is rebuilt on each call, so parameters added to tagBuilder beforehand are
        // included.
        String url = tagBuilder.buildUrl(tagUrl);
        Log.d(adapter, "Loading url: " + url);

        loadUrl(url);
    }

    protected abstract JSONObject getAd();

    public String getTagUrlWithParams() {
        return tagBuilder.buildUrl(tagUrl);
    }

    public void setAdapter(String adapter) {
        // A null or empty adapter leaves the current value in place.
        if (adapter != null && !adapter.isEmpty() )
            this.adapter = adapter;
    }

    public void setSecure(boolean secure) {
        tagBuilder.setSecure(secure);
    }
}
