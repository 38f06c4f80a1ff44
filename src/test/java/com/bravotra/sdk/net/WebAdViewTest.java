/*
 * Takes a banner ad view and an interstitial ad view through whole loads against a loopback server
 * that serves engine.js. start points the resource URL property at the server, sets up a 320 by 50
 * request and starts the analytics session. runScript plays the WebView: it waits for the fetched
 * script to be evaluated, completes that evaluation with "null", then checks that fetchAd is
 * evaluated with the request's JSON. The tests then call onResponse, onError and the custom-event
 * pair as the page would, log each listener call in calls, and check that the response's flags
 * reach DeviceInfo.
 */
package com.bravotra.sdk.net;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.bravotra.sdk.Loopback;
import com.bravotra.sdk.analytics.AnalyticsManager;
import com.bravotra.sdk.events.CustomEventHandler;
import com.bravotra.sdk.events.InterstitialCustomEventHandler;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.util.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAdViewTest {
    /**
     * cpmPrice 1.5 is the cpm both listeners get; type and the field after it reach only the
     * interstitial listener; analytics, crashReport and DMP are saved as flags.
     */
    static final String RESPONSE = "{\"ad\":{\"request\":{\"cpmPrice\":1.5}},\"type\":\"video\",\"moat\":\"1\","
            + "\"analytics\":{\"ads\":\"YES\"},\"crashReport\":\"YES\",\"DMP\":\"NO\"}";
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<>();
    final AdRequest2 request = new AdRequest2();
    Loopback server;

    @Before
    public void start() throws Exception {
        server = new Loopback();
        server.pages.put("/engine.js", "var engine = 1;");
        System.setProperty("bravotra.resource.url", server.url("/"));
        request.init(320, 50, "p-1", "core");
        AnalyticsManager.getInstance().startSession(context, "p-1", "ads"); // as an ad view starts it
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so the loopback URL does not reach other tests in the JVM.
        System.clearProperty("bravotra.resource.url");
    }

    /** Plays the page: the fetched script runs, then fetchAd is evaluated with the request. */
    ShadowWebView runScript(JavascriptEngine engine) throws Exception {
        Field field = JavascriptEngine.class.getDeclaredField("webView");
        field.setAccessible(true);
        ShadowWebView page = shadowOf((WebView) field.get(engine));
        Loopback.idleUntil(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("var engine = 1;"));
        // The view waits on this callback; answering "null" lets it go on to fetchAd.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        Loopback.idleUntil(() -> page.getLastEvaluatedJavascript().contains("fetchAd("));
        assertTrue(page.getLastEvaluatedJavascript().endsWith("fetchAd(" + request.toJson() + ");"));
        return page;
    }

    /** The script's custom event: a handler that the view finds by name. */
    String customEvent() {
        return "{\"pixel\":\"" + server.url("/pixel") + "\",\"class\":\"Probes$Banner\",\"parameter\":\"p\"}";
    }

    void assertConfigSaved() {
        DeviceInfo info = DeviceInfo.getInstance(context);
        // analytics {"ads":"YES"} gives the group set {ads}, crashReport YES turns crash reporting
        // on, and DMP NO turns DMP off, which UtilsTest shows defaults to on.
        assertEquals(Set.of("ads"), info.loadReportGroups(context));
        assertTrue(info.isCrashReportingEnabled(context));
        assertFalse(info.isDmpEnabled(context));
    }

    @Test
    public void webAdViewFetchesItsScriptAndReportsTheAd() throws Exception {
        WebAdView view = new WebAdView(context, e -> { });
        WebAdView.WebAdViewListener listener = new WebAdView.WebAdViewListener() {
            public void onAdReady(String adui, Double cpm) { calls.add("ready " + adui + " " + cpm); }
            public void onAdLoaded(CustomEventHandler handler, View view) { calls.add("loaded"); }
            public void onAdFailed(Exception e) { calls.add("failed " + e.getMessage()); }
        };
        view.loadAd("engine.js", request, listener);
        runScript(view);
        view.onResponse(RESPONSE);
        view.onError("no ad");
        // Listener calls arrive asynchronously, so the test waits for the count.
        Loopback.idleUntil(() -> calls.size() == 2);
        // adui is the ad object as JSON text; the cpm is its request.cpmPrice.
        assertEquals(List.of("ready {\"request\":{\"cpmPrice\":1.5}} 1.5", "failed no ad"), calls);
        assertConfigSaved();
        view.fetchCustomEvent(customEvent(), "{\"width\":320,\"height\":50}", "cb");
        // The pair fetchCustomEvent then fetchCustomEventDone ends with onAdLoaded for the handler
        // named in customEvent.
        view.fetchCustomEventDone();
        Loopback.idleUntil(() -> calls.size() == 3);
        assertEquals("loaded", calls.get(2));

        view.loadAd("engine.js", request, listener); // this time the response holds no ad
        runScript(view);
        // The assertions expect the empty response to add no call, so the error is the fourth.
        view.onResponse("{}");
        view.onError("no fill");
        Loopback.idleUntil(() -> calls.size() == 4);
        assertEquals("failed no fill", calls.get(3));

        view.loadAd("missing.js", request, listener); // the script can't be fetched
        Loopback.idleUntil(() -> calls.size() == 5);
        // Only the prefix is checked, as the message depends on the failed fetch.
        assertTrue(String.valueOf(calls), calls.size() == 5 && calls.get(4).startsWith("failed"));
    }

    @Test
    public void interstitialWebAdViewReportsTypeAndMoat() throws Exception {
        InterstitialWebAdView view = new InterstitialWebAdView(context, e -> { });
        view.loadAd("engine.js", request, new InterstitialWebAdView.InterstitialWebAdViewListener() {
            public void onAdReady(String adui, String type, String moat, Double cpm) { calls.add("ready " + type + " " + moat + " " + cpm); }
            public void onAdLoaded(InterstitialCustomEventHandler handler) { calls.add("loaded"); }
            public void onAdFailed(Exception e) { calls.add("failed " + e.getMessage()); }
        });
        runScript(view);
        view.onResponse(RESPONSE);
        view.onError("no ad");
        Loopback.idleUntil(() -> calls.size() == 2);
        // In order: type, the field after it and the cpm, all from RESPONSE.
        assertEquals(List.of("ready video 1 1.5", "failed no ad"), calls);
        assertConfigSaved();
        view.fetchCustomEvent(customEvent(), "{\"width\":320,\"height\":50}", "cb");
        view.fetchCustomEventDone();
        Loopback.idleUntil(() -> calls.size() == 3);
        assertEquals("loaded", calls.get(2));
    }
}
