/*
 * Follows the analytics manager through three simulated processes, reading its report store
 * directly and uploading to a loopback log server. The first session keeps only events of the
 * enabled group, tagged with the session's InvH, plus a reported crash. The second session starts
 * with uploads first refused and then accepted, and proves the stored first session survives the
 * refusal and is resent whole. The third, with crash reporting off, proves a session with nothing
 * recorded is deleted unsent. DeviceInfo preferences choose the kept group and the crash setting,
 * and a system property points uploads at the loopback.
 */
package com.bravotra.sdk.analytics;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.bravotra.sdk.Loopback;
import com.bravotra.sdk.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    final Context context = RuntimeEnvironment.getApplication();
    Loopback logs;

    @After
    public void stop() {
        if (logs != null) logs.stop();
        // Cleared so the loopback URL cannot reach later tests in the same JVM.
        System.clearProperty("bravotra.logs.url");
    }

    /** A new process, once the last one's pending flush has run: a fresh manager with a new session. */
    AnalyticsManager newSession() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Field instance = AnalyticsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null static instance makes getInstance build a new manager, as a fresh process would.
        instance.set(null, null);
        AnalyticsManager manager = AnalyticsManager.getInstance();
        manager.startSession(context, "invh", "ads");
        return manager;
    }

    /** Each stored session as [guid, logs, crashes]. */
    List<String[]> rows() {
        ReportStore store = new ReportStore(context).open();
        Cursor cursor = store.getReports();
        List<String[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Cursor columns 0, 9 and 10 are read by position, so they must follow the store's
            // column order.
            rows.add(new String[]{cursor.getString(0), cursor.getString(9), cursor.getString(10)});
        }
        cursor.close();
        store.close();
        return rows;
    }

    @Test
    public void sessionsCollectEventsAndCrashesThenFlushToTheLogServer() throws Exception {
        // Only "ads" is enabled, so the "other" event is dropped and the stored log holds one
        // entry.
        DeviceInfo.getInstance(context).saveReportGroups(context, Set.of("ads"));
        DeviceInfo.getInstance(context).saveCrashReporting(context, true);
        AnalyticsManager first = newSession();
        assertEquals(1, rows().size());
        first.logEvent("shown", "ads", AnalyticsManager.getCallerLocation());
        first.logEvent("hidden", "other", AnalyticsManager.getCallerLocation());
        ErrorReporter.report(context, new IllegalStateException("bad state"), null);
        // The writes land later, so the store is polled until both the event and the crash appear.
        Loopback.idleUntil(() -> rows().get(0)[2].contains("IllegalStateException") && rows().get(0)[1].contains("shown"));
        JSONArray events = new JSONArray(rows().get(0)[1]);
        assertEquals(1, events.length());
        assertEquals("ads", events.getJSONObject(0).getString("group"));
        assertEquals("invh", events.getJSONObject(0).getString("InvH"));
        JSONObject crash = new JSONArray(rows().get(0)[2]).getJSONObject(0);
        assertEquals("java.lang.IllegalStateException", crash.getString("Reason"));
        String firstGuid = rows().get(0)[0];

        logs = new Loopback(); // refuses the upload (404) until /logs is served
        System.setProperty("bravotra.logs.url", logs.url("/logs"));
        DeviceInfo.getInstance(context).saveCrashReporting(context, false);
        AnalyticsManager second = newSession();
        // Starting the second session uploads the stored first one; the loopback records the POST
        // even though it answers 404.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Loopback.idleUntil(() -> logs.posts.size() == 1);
        Thread.sleep(500); // the refusal reaches the manager
        logs.pages.put("/logs", "ok");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Success deletes the first row, leaving only the second session's.
        Loopback.idleUntil(() -> rows().size() == 1 && logs.posts.size() == 2);
        assertEquals(2, logs.posts.size()); // the refused session was kept and sent again
        JSONObject sent = new JSONObject(logs.posts.get(1));
        assertEquals(firstGuid, sent.getString("GUID"));
        assertTrue(sent.getString("Log").contains("shown"));
        assertTrue(sent.getString("Crash").contains("IllegalStateException"));

        ErrorReporter.report(context, new IllegalStateException("ignored"), null); // crash reporting now off
        newSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Waits until the one row left carries a guid other than the first session's.
        Loopback.idleUntil(() -> rows().size() == 1 && !rows().get(0)[0].equals(firstGuid));
        assertEquals(1, rows().size());       // the empty second session was deleted
        assertEquals(2, logs.posts.size());   // and not sent: its crash was dropped
    }
}
