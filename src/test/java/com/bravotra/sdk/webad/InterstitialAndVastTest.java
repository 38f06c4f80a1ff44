/*
 * Checks `InterstitialWebView` and `VastWebView` in the same way. Each is built on a Robolectric
 * activity and started, then its loaded tag URL is parsed for the query parameters it appended.
 * Next the page callbacks are called directly, and the calls they make on one shared
 * `InterstitialListener` are compared in order. Both tests end with `onClose`, after which the
 * host activity is finishing. The VAST test also shows three more things: a click opens the given
 * URL as an activity, and pause and resume reach the WebView lifecycle. They then call the page's
 * optional `window.pause` / `window.resume` through `javascript:` URLs.
 */
package com.bravotra.sdk.webad;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.bravotra.sdk.interstitial.InterstitialAd2;
import com.bravotra.sdk.interstitial.InterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAndVastTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty list and
     * its own activity.
     */
    final List<String> calls = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    final InterstitialListener listener = new InterstitialListener() {
        public void onAdReady(InterstitialAd2 ad) { calls.add("onAdReady"); }
        public void onFail(String status) { calls.add("onFail " + status); }
        public void onClose() { calls.add("onClose"); }
        public void onClick() { calls.add("onClick"); }
        public void onAdLoaded() { calls.add("onAdLoaded"); }
        public void onFinished() { calls.add("onFinished"); }
    };

    /**
     * Callbacks that post to the main looper only reach the listener after this runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialLoadsItsTagAndReportsThePage() throws Exception {
        InterstitialWebView view = new InterstitialWebView(activity, "http://127.0.0.1:8080/tag.html", listener, "p-7", "{\"a\":1}", 320, 480, true, false, null);
        view.start();
        // Parsing the URL lets each parameter be checked by name, whatever order the view appended
        // them in. The timestamp changes from run to run, so it is only checked to be present.
        Uri loaded = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("/tag.html", loaded.getPath());
        assertEquals("p-7", loaded.getQueryParameter("placement_id"));
        assertEquals("320", loaded.getQueryParameter("width"));
        assertEquals("480", loaded.getQueryParameter("height"));
        assertEquals("core", loaded.getQueryParameter("adapter"));
        assertEquals("Nil", loaded.getQueryParameter("gdpr"));
        assertEquals(activity.getPackageName(), loaded.getQueryParameter("bundle"));
        assertNotNull(loaded.getQueryParameter("timestamp"));
        assertTrue(view.adJSONString().contains("\"closeButton\":true"));

        view.onSuccess();
        view.onFail("no fill");
        view.onClose();
        idle();
        // `onSuccess` surfaces as `onAdLoaded`. `onAdReady` is never heard here, and the three
        // entries keep the order of the calls above.
        assertEquals(List.of("onAdLoaded", "onFail no fill", "onClose"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vastOpensClicksAndPausesItsPlayer() throws Exception {
        VastWebView view = new VastWebView(activity, "http://127.0.0.1:8080/vast.html", 320, 480, "[{\"v\":1}]", "p-8", listener, false, null);
        view.start();
        assertEquals("p-8", Uri.parse(shadowOf(view).getLastLoadedUrl()).getQueryParameter("placement_id"));

        // Recorded on the listener as "onClick", the first entry in the final list, and also
        // started as an activity carrying that URL.
        view.onClick("http://127.0.0.1:8080/click");
        assertEquals("http://127.0.0.1:8080/click", shadowOf(activity).getNextStartedActivity().getDataString());
        view.pause();
        idle();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        // The `if` guard lets a page that defines no `window.pause` ignore the call instead of
        // failing in script.
        assertEquals("javascript:if(window.pause) window.pause();", shadowOf(view).getLastLoadedUrl());
        view.resume();
        idle();
        assertTrue(shadowOf(view).wasOnResumeCalled());
        assertEquals("javascript:if(window.resume) window.resume();", shadowOf(view).getLastLoadedUrl());

        view.onSuccess();
        view.onFinished();
        view.onFail("error 3");
        view.onClose();
        idle();
        assertEquals(List.of("onClick", "onAdLoaded", "onFinished", "onFail error 3", "onClose"), calls);
        assertTrue(activity.isFinishing());
    }
}
