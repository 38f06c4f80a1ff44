/*
 * Unit tests for small helpers: the saved session user, the Gson date adapter, the blur routine
 * and the date helpers. The tests do not depend on one another. The date test sets a US locale and
 * restores the previous default in finally, so later tests keep their locale.
 */
package com.taltato.likemeter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltato.likemeter.User;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionUserIsSavedAndRestored() {
        // Before anything is saved, getClient returns a default user named likemeter, and saving
        // null brings that default back.
        assertEquals("likemeter", UserSession.getClient().getUsername());
        User user = new User("1001", "sample", "http://127.0.0.1/s.png", 9L);
        user.setDisplayName("Sample");
        user.setExtraCount(6L);
        UserSession.saveUser(context, user);
        User restored = UserSession.getClient();
        assertEquals("1001", restored.getId());
        assertEquals("Sample", restored.getDisplayName());
        assertEquals(Long.valueOf(6), restored.getExtraCount());
        UserSession.saveUser(context, null);
        assertEquals("likemeter", UserSession.getClient().getUsername());
    }

    @Test
    public void datesTravelAsUnixSeconds() {
        // The adapter writes whole Unix seconds and drops the milliseconds, so 1700000000123 ms
        // becomes 1700000000. Reading accepts the number either quoted or bare, and maps null to
        // null.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimestampAdapter()).create();
        assertEquals("1700000000", gson.toJson(new Date(1700000000123L)));
        assertEquals(new Date(1700000000000L), gson.fromJson("\"1700000000\"", Date.class));
        assertEquals(new Date(1700000000000L), gson.fromJson("1700000000", Date.class));
        assertEquals(null, gson.fromJson("null", Date.class));
    }

    @Test
    public void blurSoftensASharpEdge() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The left half is black and the right half white, so the edge lies between x 9 and x 10.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
        Bitmap blurred = FastBlur.fastBlur(bitmap, 3, false);
        // Both pixels beside the edge should turn grey, with the white side still lighter. At x 0,
        // far more than a radius of 3 from the edge, red stays 0.
        int left = Color.red(blurred.getPixel(9, 10)), right = Color.red(blurred.getPixel(10, 10));
        assertTrue(left > 0 && left < 255 && right > left && right < 255);
        assertEquals(0, Color.red(blurred.getPixel(0, 10)));
        assertEquals(Color.BLACK, bitmap.getPixel(9, 10)); // the source stays when it can't be reused
    }

    @Test
    public void periodNamesAndRelativeTimes() {
        Locale saved = Locale.getDefault();
        // The US locale gives English month names, which the name pattern and the "5 minutes ago"
        // text expect.
        Locale.setDefault(Locale.US);
        try {
            Calendar now = Calendar.getInstance();
            assertEquals(now.get(Calendar.YEAR), DateHelper.getCurrentYear());
            assertEquals(now.get(Calendar.YEAR) - 1, DateHelper.getLastYear());
            assertTrue(DateHelper.getCurrentMonthYear().matches("[A-Z][a-z]+ " + now.get(Calendar.YEAR)));
            // Stepping the calendar back one month gives last month's year, which differs from the
            // current year in January.
            now.add(Calendar.MONTH, -1);
            assertTrue(DateHelper.getLastMonthYear().endsWith(" " + now.get(Calendar.YEAR)));
            assertNotEquals(DateHelper.getCurrentMonthYear(), DateHelper.getLastMonthYear());
            assertEquals("5 minutes ago", DateHelper.getRelativeTime(System.currentTimeMillis() - 5 * 60 * 1000));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
