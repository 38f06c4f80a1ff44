/*
 * Drives a BannerAdView inside a Robolectric activity through loading, the page's failure
 * callbacks and link handling, and records every listener call in one ordered list. `load` hands
 * the ad JSON to the view. After the main looper is idled, `adJSONString` shows what the tag page
 * reads: the banner's size, the given JSON nested under "json", and `closeButton` false. The final
 * assertion ties the run together. "No Ad Available" arrives as `onAdNoFill` and other failure
 * messages as `onAdFailed`. A link opens an activity and reports `onAdClicked` after a touch on
 * the banner, but not before one.
 */
package com.bravotra.sdk.webad;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// The README's example: a banner placed in an activity, an ad JSON loaded, the listener's calls shown.
@RunWith(RobolectricTestRunner.class)
public class BannerExampleTest {
    /**
     * Filled by `show` from every listener method; the last assertion compares it against the
     * exact order the calls must arrive in.
     */
    final List<String> calls = new ArrayList<>();

    BaseBannerView.BannerListener listener = new BaseBannerView.BannerListener() {
        public void onAdLoaded(View view) { show("onAdLoaded"); }
        public void onAdFailed(View view, String errorMessage) { show("onAdFailed: " + errorMessage); }
        public void onAdClicked(View view) { show("onAdClicked"); }
        public void onAdNoFill(View view) { show("onAdNoFill"); }
    };

    void show(String call) {
        System.out.println("banner listener: " + call);
        calls.add(call);
    }

    @Test
    public void bannerLoadsFailsAndOpensLinksAfterATouch() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity, "http://127.0.0.1:8080/tagBanner.html", 320, 50, "placement-1", listener);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);

        banner.load("{\"cpm\":1.2,\"moat\":0}");
        // Runs whatever the banner posted to the main looper, so the load has taken effect before
        // its JSON is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject ad = new JSONObject(banner.adJSONString()); // what the tag page reads
        System.out.println("the page reads: " + ad);
        assertEquals(320, ad.getInt("width"));
        assertEquals(50, ad.getInt("height"));
        assertEquals(1.2, ad.getJSONObject("json").getDouble("cpm"), 0);
        assertFalse(ad.getBoolean("closeButton"));

        banner.onFail("No Ad Available");   // the page's calls
        banner.onFail("timeout");
        // Lets both `onFail` calls reach the listener before the link checks, so "onAdNoFill" and
        // "onAdFailed: timeout" sit ahead of "onAdClicked" in the list.
        shadowOf(Looper.getMainLooper()).idle();

        // a link without a touch opens nothing
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://127.0.0.1:8080/landing");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        long now = SystemClock.uptimeMillis();
        // A down event at (5, 5) with equal down and event times is the touch that lets the next
        // link open. Without it the second `shouldOverrideUrlLoading` would behave like the first
        // and start nothing.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://127.0.0.1:8080/landing");
        assertEquals("http://127.0.0.1:8080/landing", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        assertEquals(List.of("onAdLoaded", "onAdNoFill", "onAdFailed: timeout", "onAdClicked"), calls);
    }
}
