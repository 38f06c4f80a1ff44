/*
 * Keeps device data for the whole process in static fields behind a lazily created singleton: the
 * package name, a local IP address and the advertising id, plus settings stored in the default
 * SharedPreferences. Creating the instance loads a saved id. If that id was not stored today, it
 * also starts a background task that fetches the advertising id through Google Play services by
 * reflection and saves it with a timestamp. The callback form of getDeviceId serves the cached id
 * first, then the saved one, and only otherwise starts that task.
 */
package com.bravotra.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceInfo {

    /**
     * These are preference keys; if one is renamed, values stored under the old name are no longer
     * read.
     */
    private static String deviceIdKey = "AndroidDeviceId";
    private static String lastUpdatedKey = "LastUpdated";
    private static String reportGroupsKey = "prefReportEventGroups1";
    private static String reportCrashKey = "prefReportCrashEvents";
    private static String dmpEventsKey = "prefReportDMPEvents1";

    private static DeviceInfo instance;
    private static String deviceId = "";
    private static String packageName = "";
    private static String ipAddress = "";

    private DeviceInfo(Context context) {
        packageName = context.getPackageName();
        loadPreferences(context);
        refreshIpAddress(true);
    }

    /**
     * Creates the instance without locking, and only on the first call; a context passed on a
     * later call is ignored. The data fields are static, so they are shared by whatever instance
     * is used.
     */
    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /**
     * Walks every non-loopback address of every interface, and the last one of the requested
     * family wins; a host address containing ':' is treated as IPv6. For IPv6 the zone suffix
     * after '%' is cut off and the rest upper-cased, so "fe80::1%wlan0" becomes "FE80::1". Any
     * failure leaves the previous value in place.
     */
    public static void refreshIpAddress(boolean ipv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (ipv4) {
                            if (isIPv4) {
                                ipAddress = sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                ipAddress = (delim < 0) ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }
    }

    private void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedId = preferences.getString(deviceIdKey, "");
        if (!savedId.isEmpty()) {
            deviceId = savedId;
        }
        long lastUpdated = preferences.getLong(lastUpdatedKey, 0);
        // Re-fetches when no timestamp exists or the stored one is not from today. No callback is
        // given, so the result goes only to saveDeviceId.
        boolean shouldUpdate = lastUpdated == 0 || !DateUtils.isToday(lastUpdated);
        if (shouldUpdate) {
            new AdvertisingIdTask(context, null).execute();
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * An empty stored id counts as missing, so while the last fetch saved "" every call here
     * starts a new task. In that case the callback runs later from onPostExecute, on the main
     * thread.
     */
    public void getDeviceId(Context context, AdIdListener callback) {
        if (deviceId != null && !deviceId.isEmpty()) {
            if (callback != null){
                callback.onDeviceIdReceived(deviceId);
            }
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedId = preferences.getString(deviceIdKey, "");
        if (!savedId.isEmpty()) {
            deviceId = savedId;
            if (callback != null){
                callback.onDeviceIdReceived(deviceId);
            }
            return;
        }
        (new AdvertisingIdTask(context, callback)).execute();
    }

    /**
     * Stores the id, empty included, with the current time, which loadPreferences uses to limit
     * refreshes to once a day; apply() writes asynchronously.
     */
    void saveDeviceId(Context context, String id) {
        if (id == null) { return; }
        deviceId = id;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(deviceIdKey, id);
        edit.putLong(lastUpdatedKey, System.currentTimeMillis());
        edit.apply();
    }

    public void saveReportGroups(Context context, Set<String> groups) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        // Groups are kept as a JSON array string, for example ["a","b"].
        JSONArray jsonArray = new JSONArray(groups);
        edit.putString(reportGroupsKey, jsonArray.toString());
        edit.apply();
    }

    public void saveCrashReporting(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(reportCrashKey, enabled);
        edit.apply();
    }

    public String getPackageName() {
        return packageName;
    }

    public Set<String> loadReportGroups(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> groups = new HashSet<>();
        // A missing key reads as "[]". Unparsable text gives an empty set, an error partway
        // through the array keeps the groups read so far, and duplicates collapse in the set.
        String jsonString = preferences.getString(reportGroupsKey, "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                groups.add(jsonArray.getString(i));
            }
        } catch (JSONException ignored) { }
        return groups;
    }

    public void saveDmpEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        // Stored as 2 for on and 1 for off so that 0, the default when nothing was ever saved, can
        // be told apart.
        edit.putInt(dmpEventsKey, enabled ? 2 : 1);
        edit.apply();
    }

    public boolean isCrashReportingEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(reportCrashKey, false);
    }

    public boolean isDmpEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = preferences.getInt(dmpEventsKey, 0);
        // enabled by default unless set otherwise
        return value != 1;
    }

    /**
     * Declared as an inner, non-static class so onPostExecute can call saveDeviceId on the
     * enclosing instance.
     */
    class AdvertisingIdTask extends AsyncTask<Void, Integer, String>  {

        Context context;
        AdIdListener callback;

        AdvertisingIdTask(Context context, AdIdListener callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Method adInfoMethod = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class);
                String adInfo = adInfoMethod.invoke(null, context).toString();
                // Splits the returned info object's text at '}': after the first character is
                // dropped, the part before the first '}' is taken as the id. The part after it
                // must read exactly "true" to set the limit flag.
                String id = adInfo.substring(1).split("\\}")[0];
                boolean isLAT = adInfo.substring(1).split("\\}")[1].equals("true");
                String adid = "";
                // When that flag is set an empty id is returned, just as on any failure below.
                if (!isLAT) {
                    adid = id;
                }
                return adid;
            } catch (Throwable e) {
                if (e.getMessage() != null) {
                    Log.d("BravoTraBanner", "google play throwable " + e.getMessage());
                } else {
                    Log.d("BravoTraBanner", "google play throwable");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (callback != null){
                callback.onDeviceIdReceived(result);
            }
            // The callback receives the result before it is saved.
            saveDeviceId(context, result);

        }
    }

    public interface AdIdListener {
        void onDeviceIdReceived(String deviceId);
    }

}
