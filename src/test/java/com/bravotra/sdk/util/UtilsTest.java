/*
 * Checks small SDK helpers one at a time under Robolectric: ad-size matching, cpm extraction, dp
 * and pixel conversion, and time formatting. It also covers DeviceInfo's stored flags and
 * device-id lookup, XOR encryption and the video proxy URL. Two tests touch global state: one sets
 * the default time zone and restores it in finally, and one clears the DeviceInfo singleton by
 * reflection.
 */
package com.bravotra.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.bravotra.sdk.Loopback;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nearestAdSizeFitsInsideTheMeasuredSize() {
        // A measured 320 by 60 gets the 320 by 50 size, and 800 by 1100 with the flag true gets
        // 768 by 1024; both fit inside the measure.
        assertEquals(new Point(320, 50), AdSizeMatcher.nearestAdSize(new Point(320, 60), false));
        assertEquals(new Point(768, 1024), AdSizeMatcher.nearestAdSize(new Point(800, 1100), true));
    }

    @Test
    public void cpmComesFromTopLevelRequestOrHeaders() throws Exception {
        // Order: top-level cpm first, then ad.request.cpmPrice, then the X-Pricing-CPM header
        // text; none of them, or a null object, gives null.
        assertEquals(1.5, AdHelper.extractCpm(new JSONObject("{\"cpm\":1.5,\"ad\":{\"request\":{\"cpmPrice\":2}}}")), 0);
        assertEquals(2.0, AdHelper.extractCpm(new JSONObject("{\"ad\":{\"request\":{\"cpmPrice\":2}}}")), 0);
        assertEquals(3.25, AdHelper.extractCpm(new JSONObject("{\"ad\":{\"headers\":{\"X-Pricing-CPM\":\"3.25\"}}}")), 0);
        assertNull(AdHelper.extractCpm(new JSONObject("{\"ad\":{}}")));
        assertNull(AdHelper.extractCpm(null));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPxFollowTheDensity() {
        assertEquals(20, DisplayUtils.dpToPx(10, context));
        assertEquals(10f, DisplayUtils.pxToDp(20, context), 0);
    }

    @Test
    public void timestampsAndOffsetFollowTheDefaultZone() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // A half-hour zone shows the offset as a fraction, 5.5, and epoch 0 formatted as 05:30
            // local time.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertEquals(5.5, TimeUtils.timezoneOffsetHours(), 0);
            assertEquals("1970-01-01T05:30:00", TimeUtils.formatTimestamp(0));
            assertTrue(TimeUtils.currentTimestamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void deviceInfoKeepsReportFlags() {
        DeviceInfo info = DeviceInfo.getInstance(context);
        // On fresh preferences no groups are saved and crash reporting is off, while DMP starts
        // on.
        assertTrue(info.loadReportGroups(context).isEmpty());
        info.saveReportGroups(context, new HashSet<>(Arrays.asList("ads", "errors")));
        assertEquals(new HashSet<>(Arrays.asList("ads", "errors")), info.loadReportGroups(context));

        assertFalse(info.isCrashReportingEnabled(context));
        info.saveCrashReporting(context, true);
        assertTrue(info.isCrashReportingEnabled(context));

        assertTrue(info.isDmpEnabled(context));
        info.saveDmpEnabled(context, false);
        assertFalse(info.isDmpEnabled(context));
        info.saveDmpEnabled(context, true);
        assertTrue(info.isDmpEnabled(context));
    }

    @Test
    public void deviceInfoForgetsAStoredIdWhenTheLookupGivesNone() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit so the old id is stored before the singleton is rebuilt.
        preferences.edit().putString("AndroidDeviceId", "old-id").commit();
        Field instance = DeviceInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceInfo info = DeviceInfo.getInstance(context); // no lookup today yet: asks again, and gets no id here
        // LastUpdated is set once the lookup ends, so polling it waits for the lookup.
        Loopback.idleUntil(() -> preferences.getLong("LastUpdated", 0) > 0);
        assertEquals("", info.getDeviceId());
        // The empty result replaces old-id both in the instance and in preferences.
        assertEquals("", preferences.getString("AndroidDeviceId", null));
    }

    @Test
    public void xorEncryptionIsBase64OfTheXoredBytes() {
        // 'a'^'k' = 0x0A, 'b'^'k' = 0x09, 'c'^'k' = 0x08 -> Base64 of 0A 09 08
        assertEquals("CgkI", XorUtils.encryptString("abc", "k"));
    }

    @Test
    public void proxyUrlOfAnUncachedVideoIsTheUrl() {
        // Nothing is cached for this URL, so it comes back unchanged.
        assertEquals("http://127.0.0.1/v.mp4", VideoProxy.getInstance(context).getProxyUrl("http://127.0.0.1/v.mp4", true));
    }
}
