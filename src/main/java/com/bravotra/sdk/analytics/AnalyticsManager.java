/*
 * Records analytics events and crash reports into per-session rows of a local ReportStore and
 * uploads the rows of earlier sessions to a logs endpoint. startSession runs once to gather app
 * and device metadata and insert a row; logEvent and logCrash then hand work to AsyncTasks that
 * append JSON entries to that row. A Handler-driven flush, first armed by the constructor, handles
 * one stored report from an earlier session per pass and re-arms itself after each one. A report
 * is deleted after a 2xx reply or when it holds no entries. ReportStore access in each of these
 * paths is bracketed by a single-permit static semaphore, while applyConfig persists server
 * switches for groups, crash reporting and DMP through DeviceInfo.
 */
package com.bravotra.sdk.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import com.bravotra.sdk.network.HttpCallback;
import com.bravotra.sdk.network.HttpRequest;
import com.bravotra.sdk.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session fields stay null or zero until startSession succeeds; sessionGuid is assigned only there
 * and never cleared, so one session lasts for the instance's lifetime.
 */
public class AnalyticsManager {

    private static final Object LOCK = new Object();

    private static AnalyticsManager instance = null;
    /**
     * Creates the instance lazily on the first call. Construction builds a Handler bound to the
     * calling thread's Looper and arms the first flush there, so the first call must come from a
     * thread with a prepared Looper.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) instance = new AnalyticsManager();
        return instance;
    }

    private Context context = null;
    /**
     * -1 until startSession inserts the current session's row; event and crash tasks append to
     * whatever row id this holds.
     */
    private long rowId = -1;
    private String sessionGuid = null;
    private String sessionStartTime = null;
    /**
     * A time zone offset in whole hours, not a timestamp; see startSession.
     */
    private long sessionUtc = 0;

    private String appId = null;
    private String appName = null;
    private String appVersion = null;
    private String sdkVersion = null;
    private String userAgent = null;
    private String platform = null;

    /**
     * Maps a group name to the invh value last passed to startSession for that group; EventTask
     * copies it into each event as InvH.
     */
    private JSONObject groupHeaders = null;
    /**
     * Null means every group is logged. It is loaded once at session start, so groups that
     * applyConfig saves later don't change it.
     */
    private Set<String> enabledGroups = null;
    private boolean crashReportEnabled = false;

    /**
     * Static with one permit; the constructor replaces it, and acquireLock creates it if it is
     * still null.
     */
    private static Semaphore semaphore = null;

    /**
     * Takes the frame at fixed depth 3 of the current thread's stack, so an extra wrapper method
     * between the caller and here shifts which frame is reported. The result, e.g. " at
     * com.app.Main.onClick(Main.java:42) ", is the format EventTask.saveEvent parses.
     */
    public static String getCallerLocation() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];

        return (" at " + caller + " ");
    }

    /**
     * Instance field initializers, including handler and flushRunnable declared further down, run
     * before this body, so scheduleFlush can post here; the first flush fires about 4 s after
     * construction.
     */
    private AnalyticsManager() {
        instance = this;
        semaphore = new Semaphore(1, true);

        scheduleFlush();
    }

    /**
     * Copies the live session metadata into a new ReportSession for insertion; logs, crashes and
     * id are not set here.
     */
    private ReportSession buildSession(Context context) {
        ReportSession session = new ReportSession();
        session.guid = this.sessionGuid;
        session.startTime = this.sessionStartTime;
        session.utc = this.sessionUtc;
        session.appId = this.appId;
        session.appName = this.appName;
        session.appVer = this.appVersion;
        session.sdkVer = this.sdkVersion;
        session.ua = this.userAgent;
        session.platform = this.platform;

        return session;
    }

    /**
     * Maps the row the cursor is positioned on, by column name, to a ReportSession that includes
     * its stored logs and crashes text and its row id.
     */
    private ReportSession readSession(Cursor cursor) {
        ReportSession session = new ReportSession();
        session.guid = cursor.getString(cursor.getColumnIndex("report_session_GUID"));
        session.startTime = cursor.getString(cursor.getColumnIndex("report_session_START_TIME"));
        session.utc = cursor.getLong(cursor.getColumnIndex("report_session_UTC"));
        session.appId = cursor.getString(cursor.getColumnIndex("report_session_APP_ID"));
        session.appName = cursor.getString(cursor.getColumnIndex("report_session_APP_NAME"));
        session.appVer = cursor.getString(cursor.getColumnIndex("report_session_APP_VER"));
        session.sdkVer = cursor.getString(cursor.getColumnIndex("report_session_SDK_VER"));
        session.ua = cursor.getString(cursor.getColumnIndex("report_session_UA"));
        session.platform = cursor.getString(cursor.getColumnIndex("report_session_PLATFORM"));
        session.logs = cursor.getString(cursor.getColumnIndex("logs_array"));
        session.crashes = cursor.getString(cursor.getColumnIndex("crashes_array"));
        session.id = cursor.getLong(cursor.getColumnIndex("_id"));
        session.prepare();
        return session;
    }

    /**
     * Takes the permit itself and the semaphore isn't reentrant, so it must not be called while
     * the permit is held. The upload callback calls it after a 2xx reply.
     */
    private void removeSession(long id) {
        acquireLock();
        ReportStore reportStore = new ReportStore(context);
        reportStore.open();
        reportStore.deleteReport(id);
        reportStore.close();
        releaseLock();
    }

    /**
     * Holds the permit for the whole scan, so event and crash writes from background tasks wait
     * until it returns.
     */
    private void sendQueuedData() {
        Log.v("SdkAnalytics", "dbg: ### send queued data to server... ###");
        acquireLock();
        ReportStore reportStore = new ReportStore(context);
        reportStore.open();
        Cursor cursor;
        cursor = reportStore.getReports();
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                if (cursor.moveToFirst()) {
                    boolean added = false;
                    do {
                        final ReportSession session = readSession(cursor);
                        if (session != null) {
                            // not include current session
                            if (sessionGuid == null || !session.guid.equalsIgnoreCase(sessionGuid)) {
                                // Marks that one report from an earlier session was handled; the
                                // loop stops after it, so each pass deals with a single report and
                                // the rest wait for the re-armed flush.
                                added = true;
                                // check if not emtpy
                                if (session.logs.equalsIgnoreCase("[]") && session.crashes.equalsIgnoreCase("[]")) {
                                    Log.v("SdkAnalytics","dbg: ###");
                                    Log.v("SdkAnalytics", "dbg: ### Log was empty, so not sent to server... ###");
                                    Log.v("SdkAnalytics","dbg: ###");
                                    // A report whose log and crash arrays are both empty is
                                    // deleted without contacting the server, yet still counts as
                                    // this pass's one report.
                                    reportStore.deleteReport(session.id);
                                } else {
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("AppVer", session.appVer);
                                        json.put("UA", session.ua);
                                        json.put("UTC", session.utc);
                                        json.put("SdkVersion", session.sdkVer);
                                        json.put("AppID", session.appId);
                                        json.put("AppName", session.appName);
                                        json.put("GUID", session.guid);
                                        json.put("Platform", session.platform);
                                        json.put("Log", session.logs);
                                        json.put("Crash", session.crashes);

                                        Log.v("SdkAnalytics","dbg: ###");
                                        Log.v("SdkAnalytics", "dbg: ### Send: " + json.toString());

                                        // The endpoint comes from the bravotra.logs.url system
                                        // property, falling back to the default when the property
                                        // is unset.
                                        HttpRequest httpRequest = new HttpRequest(System.getProperty("bravotra.logs.url", "https://logs.example"));
                                        // The length in bytes of the UTF-8 body that HttpRequest sends.
                                        httpRequest.addHeader("Content-Length", String.valueOf(json.toString().getBytes("UTF-8").length));
                                        httpRequest.addHeader("Content-Type", "application/json");
                                        httpRequest.setBody(json);
                                        // The row is removed only from this callback, so a refused
                                        // upload or a connection error leaves it stored for a
                                        // later pass.
                                        httpRequest.send(new HttpCallback() {
                                            @Override
                                            public void onResponse(int statusCode, Object body, Map<String, List<String>> headers) {
                                                Log.v("SdkAnalytics", "dbg: ### Log sent to server... " + statusCode);
                                                Log.v("SdkAnalytics","dbg: ###");
                                                // log successfully sent, so remove record; a refused one is kept for the next flush
                                                if (statusCode >= 200 && statusCode < 300) removeSession(session.id);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                // Only logs; the report stays in the store.
                                                Log.v("SdkAnalytics", "dbg: ### Error sending log to server: " + e.getMessage());
                                                Log.v("SdkAnalytics","dbg: ###");
                                            }
                                        });
                                    } catch (Exception exception) {
                                        // Any exception while building or dispatching the request
                                        // closes the cursor and ends the scan; added is already
                                        // true, so the flush is still re-armed.
                                        cursor.close();
                                        cursor = null;
                                        break;
                                    }
                                }
                            }
                        }

                        if (added) break;
                    } while (cursor.moveToNext());
                    // Re-arms only when a report was handled; once just the current session's row
                    // or no rows remain, the flush chain stops until scheduleFlush is called
                    // again.
                    if (added) scheduleFlush();
                }
            }
            // After the exception path the cursor is null because it was already closed there.
            if (cursor != null) cursor.close();
        }
        reportStore.close();
        releaseLock();
    }

    /**
     * Non-zero while a flush is pending; it is the guard that stops scheduleFlush from stacking
     * callbacks.
     */
    private long flushScheduledTime = 0;
    private long lastSendTime = 0;
    /**
     * Bound to the Looper of the constructing thread, so flushRunnable and sendQueuedData run on
     * that thread.
     */
    private Handler handler = new Handler();
    private void scheduleFlush() {
        // A call while a flush is pending does nothing, so the 4000 ms delay counts from the first
        // request and is not extended.
        if (flushScheduledTime == 0) {
            flushScheduledTime = System.currentTimeMillis();
            handler.removeCallbacks(flushRunnable);
            handler.postDelayed(flushRunnable, 4000);
        }
    }

    // Sends the queued reports once the scheduled delay has passed
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the marker before sending lets sendQueuedData's own scheduleFlush call arm
            // the next pass.
            if (flushScheduledTime != 0) {
                handler.removeCallbacks(flushRunnable);
                flushScheduledTime = 0;
                sendQueuedData();
            }
        }
    };

    /**
     * Only the first call with a non-null context creates the session. Later calls just record
     * invh under group, replacing any earlier value for that group, and a null context leaves
     * everything unchanged.
     */
    public void startSession(Context context, String invh, String group) {
        if (context == null) {
            return;
        } else {
            this.context = context;
        }
        Log.v("SdkAnalytics", "dbg: ### start logging session ###");
        if (this.sessionGuid != null) {
            if (this.groupHeaders == null) this.groupHeaders = new JSONObject();
            try {
                // A JSONException from put is ignored, leaving that group without a header.
                this.groupHeaders.put(group, invh);
            } catch (JSONException e) {}
        }
        if (this.sessionGuid == null) {
            Date now = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
            // Whole hours via integer division, so fractional zones truncate: UTC+5:30 gives
            // 19,800,000 / 3,600,000 = 5.
            long timeZone = (TimeZone.getDefault().getOffset(now.getTime()) / (1000 * 60 * 60));

            String applicationName = "";
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            String version = "";
            try {
                // If the package lookup throws, both version and name stay empty, since the name
                // lookup sits inside the same try.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                version = packageInfo.versionName;

                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null)  {
                    // Name lookup order: the label resource when labelRes is non-zero, else the
                    // non-localized label, else the ApplicationInfo name, else the empty string.
                    int stringId = applicationInfo.labelRes;
                    if (stringId == 0) {
                        if (applicationInfo.nonLocalizedLabel != null) {
                            applicationName = applicationInfo.nonLocalizedLabel.toString();
                        } else if (applicationInfo.name != null) {
                            applicationName = applicationInfo.name;
                        }
                    } else {
                        applicationName = context.getString(stringId);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {

            }

            String userAgent = ErrorReporter.getUserAgent(context);

            this.sessionGuid = UUID.randomUUID().toString();
            this.sessionStartTime = date_format.format(now);
            this.sessionUtc = timeZone;
            this.appId = packageName;
            this.appName = applicationName;
            this.appVersion = version;
            this.sdkVersion = "Core_3.6.8";
            this.userAgent = userAgent;
            this.platform = "Android";
            this.groupHeaders = new JSONObject();
            try {
                this.groupHeaders.put(group, invh);
            } catch (JSONException e) {}
            // Group and crash settings are read once here; applyConfig writes through DeviceInfo
            // without touching these fields.
            this.enabledGroups = DeviceInfo.getInstance(this.context).loadReportGroups(this.context);
            this.crashReportEnabled = DeviceInfo.getInstance(this.context).isCrashReportingEnabled(this.context);

            acquireLock();
            ReportStore reportStore = new ReportStore(this.context);
            ReportSession currentSession = buildSession(this.context);
            currentSession.prepare();

            reportStore.open();
            // Every later event and crash appends to this row id. sendQueuedData skips the row
            // whose GUID matches sessionGuid, so this row is not uploaded while the session is
            // live.
            this.rowId = reportStore.insertReport(currentSession);
            reportStore.close();
            releaseLock();
        }
    }

    /**
     * Does nothing before startSession has set a context. A JSONException anywhere aborts the
     * rest, so a non-object analytics value means crashReport and DMP are not saved, while a
     * failure reading crashReport skips only DMP.
     */
    public void applyConfig(String response) {
        if (context == null) return;
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("analytics")) {
                JSONObject jsonGroups = json.getJSONObject("analytics");
                if (jsonGroups != null) {
                    Log.v("SdkAnalytics", "dbg: ### analytics: " + jsonGroups.toString());
                    Set<String> currentGroups = DeviceInfo.getInstance(context).loadReportGroups(context);
                    boolean modified = false;

                    Iterator<String> keys = jsonGroups.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // A value that getString rejects throws and is skipped by the catch
                            // below, leaving that group unchanged.
                            String value = jsonGroups.getString(key);
                            if (value == null) continue;

                            // Only YES, in any case, enables a group; any other string disables
                            // it. Keys already in the wanted state leave modified false, so an
                            // unchanged config writes nothing.
                            if (value.equalsIgnoreCase("YES")) {
                                // add group
                                if (currentGroups.contains(key)) continue;
                                currentGroups.add(key);
                            } else {
                                // remove group
                                if (currentGroups.contains(key) == false) continue;
                                currentGroups.remove(key);
                            }

                            modified = true;

                        } catch (JSONException e) {
                            continue;
                        }
                    }

                    if (modified) {
                        DeviceInfo.getInstance(context).saveReportGroups(context, currentGroups);
                    }
                }
            }
            if (json.has("crashReport")) {
                String crashReport = json.getString("crashReport");
                if (crashReport != null) {
                    Log.v("SdkAnalytics", "dbg: ### crashReport: " + crashReport);
                    // Any value other than YES, in any case, turns crash reporting off.
                    boolean enabled = crashReport.equalsIgnoreCase("YES");
                    DeviceInfo.getInstance(context).saveCrashReporting(context, enabled);
                }
            }
            {
                // DMP is saved on every call and is disabled only by an explicit NO in any case:
                // {"DMP":"no"} stores false, while a missing key or any other value stores true.
                boolean dmp = false;
                if (json.has("DMP")) {
                    String dmpStr = json.getString("DMP");
                    if (dmpStr != null) {
                        Log.v("SdkAnalytics", "dbg: ### DMP: " + dmpStr);
                        dmp = dmpStr.equalsIgnoreCase("NO");
                    }
                }
                DeviceInfo.getInstance(context).saveDmpEnabled(context, !dmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a started session, and location is expected in getCallerLocation's format. The
     * timestamp is taken here on the caller's thread, so it records when the event was logged, not
     * when the task stores it.
     */
    public void logEvent(String action, String group, String location) {
        if (sessionGuid == null) {
            Log.v("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }
        if (context == null) return;
        if (this.enabledGroups == null || this.enabledGroups.contains(group)) {

            Date now = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
            String time = date_format.format(now);

            EventTask task = new EventTask();
            task.event = action;
            task.group = group;
            task.source = location;
            task.time = time;
            // From API 11 on, tasks run on the shared thread pool, so events may be stored
            // concurrently and in any order; the lock serializes their ReportStore writes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{action});
            } else {
                task.execute(new String[]{action});
            }
        } else {
            Log.v("SdkAnalytics", "dbg: ### analytics '" + group + "' is OFF ###");
        }
    }

    /**
     * Its fields are set by logEvent before execution and read on the background thread; saveEvent
     * takes all content from them and none from its params.
     */
    private class EventTask extends AsyncTask {
        public String event;
        public String group;
        public String source;
        public String time;

        /**
         * Text before '(' minus a leading " at " becomes Module, and the text inside the
         * parentheses splits at the first ':' into File and Line. Example: " at a.B.c(B.java:7) "
         * gives Module "a.B.c", File "B.java", Line "7", and "(Native Method)" gives only Line.
         * Without a parenthesis pair, all three stay null.
         */
        protected JSONObject saveEvent(String... params) {
            String file = null;
            String module = null;
            String line = null;
            String sourceLocation = null;
            int openParen = source.indexOf("(");
            int closeParen = source.indexOf(")");
            if (openParen != -1 && closeParen != -1 && closeParen > openParen) {
                if (source.startsWith(" at ")) {
                    module = source.substring(4, openParen);
                } else {
                    module = source.substring(0, openParen);
                }
                sourceLocation = source.substring(openParen + 1, closeParen);
                int colon = sourceLocation.indexOf(":");
                if (colon != -1) {
                    file = sourceLocation.substring(0, colon);
                    line = sourceLocation.substring(colon + 1);
                } else {
                    line = sourceLocation;
                }
            }
            try {
                JSONObject json = new JSONObject();
                json.put("Time", time);
                // org.json drops keys whose value is null, so an unresolved File, Module or Line
                // is absent from the event instead of stored as null.
                json.put("File", file);
                json.put("Module", module);
                json.put("Line", line);
                json.put("Event", event);
                json.put("group", group);
                if (groupHeaders != null) {
                    try {
                        // A group with no recorded header makes getString throw, and the event is
                        // simply saved without InvH.
                        String invh = groupHeaders.getString(group);
                        if (invh != null) {
                            json.put("InvH", invh);
                        }
                    } catch (JSONException e) {}
                }

                acquireLock();
                Log.v("SdkAnalytics", "dbg: ### addEvent: " + json.toString());
                ReportStore reportStore = new ReportStore(context);
                reportStore.open();
                reportStore.appendLog(rowId, json);
                reportStore.close();
                releaseLock();
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Empty hook, run on the UI thread with the stored event, or with null when building it
         * failed.
         */
        protected void onEventSaved(JSONObject data) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return saveEvent((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onEventSaved((JSONObject) o);
        }
    }

    /**
     * Gated by the crash flag read at session start, not by the current DeviceInfo setting.
     */
    public void logCrash(JSONObject reason) {
        if (sessionGuid == null) {
            Log.v("SdkAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
            return;
        }
        if (context == null) return;
        if (this.crashReportEnabled) {

            Date now = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
            String time = date_format.format(now);

            CrashReportTask task = new CrashReportTask();
            task.crashData = reason;
            task.time = time;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{reason});
            } else {
                task.execute(new JSONObject[]{reason});
            }
        } else {
            Log.v("SdkAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
        }
    }

    private class CrashReportTask extends AsyncTask {
        public JSONObject crashData;
        public String time;

        /**
         * crashData must hold cause, error_message and a stack array; any missing key throws
         * JSONException, so nothing is stored and null is returned.
         */
        protected JSONObject saveCrash(JSONObject... params) {

            try {
                String cause = crashData.getString("cause");
                // The value is not kept; the call only makes a report without error_message fail.
                crashData.getString("error_message");
                JSONArray stack = crashData.getJSONArray("stack");

                JSONObject json = new JSONObject();
                json.put("Time", this.time);
                json.put("Reason", cause);
                // The stack is stored as its JSON text, not as a nested array.
                json.put("Stack", stack.toString());

                acquireLock();
                ReportStore reportStore = new ReportStore(context);
                reportStore.open();
                // Catching appendCrash failures keeps the close and releaseLock below reachable,
                // so a store error doesn't leave the permit taken.
                try {
                    reportStore.appendCrash(rowId, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reportStore.close();
                releaseLock();
                return json;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onCrashSaved(JSONObject data) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return saveCrash((JSONObject[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onCrashSaved((JSONObject) o);
        }
    }

    /**
     * Blocks until the single permit is free, and fairness grants it in request order. Returns
     * false if the thread is interrupted while waiting.
     */
    public boolean acquireLock() {
        if (semaphore == null) {
            semaphore = new Semaphore(1, true);
        }
        boolean success = true;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            success = false;
        }
        return success;
    }

    /**
     * Returns one permit whenever the semaphore exists and always reports true; each acquireLock
     * must be paired with exactly one call here.
     */
    public boolean releaseLock() {
        if (semaphore != null) {
            semaphore.release();
        }
        return true;
    }

}
