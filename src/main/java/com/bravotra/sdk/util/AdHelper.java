/*
 * Static helpers for the ad code: pulling a CPM price out of a JSON response, calling SDK classes
 * by name through reflection, and guarding permission and package-name lookups. Each reflective
 * call looks up a static method at runtime and only logs a failure, so callers never see an
 * exception when the target class or method is absent.
 */
package com.bravotra.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.json.JSONObject;

public class AdHelper {

    /**
     * Tries three places in order and returns the first value that is zero or more: top-level
     * "cpm", then "ad"."request"."cpmPrice", then "ad"."headers"."X-Pricing-CPM". It returns null
     * if none qualifies or the input is null. Example:
     * {"cpm":-2,"ad":{"request":{"cpmPrice":1.5}}} skips the negative top-level value and returns
     * 1.5.
     */
    public static Double extractCpm(JSONObject jsonObject) {
        if (jsonObject == null) { return null; }

        // -1 marks a value as absent, so any negative stored price is treated as missing too.
        double cpm = jsonObject.optDouble("cpm", -1);
        if (cpm >= 0) {
            return cpm;
        }

        JSONObject ad = jsonObject.optJSONObject("ad");

        JSONObject request = ad != null ? ad.optJSONObject("request") : null;
        double requestCpm = request != null ? request.optDouble("cpmPrice", -1) : -1;
        if (requestCpm >= 0) {
            return requestCpm;
        }

        JSONObject headers = ad != null ? ad.optJSONObject("headers") : null;
        double headerCpm = headers != null ? headers.optDouble("X-Pricing-CPM", -1) : -1;
        if (headerCpm >= 0) {
            return headerCpm;
        }
        return null;
    }

    /**
     * Invokes the static postDMPFromDMP(Context) by class name with a null receiver, because the
     * method is static; any lookup or invocation error is only logged.
     */
    public static void postDmp( Context context){ // call BravoTra class method
        Class[] paramTypes = {Context.class};
        Object[] args = {context};
        try {
            Class.forName("com.bravotra.sdk.utils" + "." + "DMPUtils").getMethod("postDMPFromDMP", paramTypes).invoke(null, args);
        } catch (Exception e) {
            Log.e("BravoTraBanner", "Exception 1");
            e.printStackTrace();
        }
    }

    /**
     * Only the error string is forwarded, to the static CallInterFailed(String).
     */
    public static void callInterstitialFailed(Context context, String error){
        Class[] paramTypes = {String.class};
        Object[] args = {error};
        try {
            Class.forName("com.bravotra.sdk.interstitial" + "." + "InterstitialCommunication").getMethod("CallInterFailed", paramTypes).invoke(null, args);
        } catch (Exception e) {
            Log.e("BravoTraBanner", "Exception 3");
            e.printStackTrace();
        }
    }

    public static void startBravoTraService(Context context, boolean refreshFilter){ // call BravoTra class method
        // The lookup uses boolean.class so it matches a primitive parameter, while the args array
        // holds the autoboxed value.
        Class[] paramTypes = {Context.class, boolean.class};
        Object[] args = {context, refreshFilter};
        try {
            Class.forName("com.bravotra.sdk.utils" + "." + "DMPUtils").getMethod("startBravoTraServiceFromDMP", paramTypes).invoke(null, args);
        } catch (Exception e) {
            Log.e("BravoTraBanner", "Exception 1");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when both Wi-Fi permissions are granted and at least one of the coarse or
     * fine location permissions is; an exception during the check yields false.
     */
    public static boolean hasNetworkPermissions(Context context) {
        boolean hasPermissions = false;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                hasPermissions = true;
            }
        } catch (Exception e) {
            Log.d("hasPermissions", "error checking for permissions");
        }
        return hasPermissions;
    }

    /**
     * Catches Throwable so a null or broken context gives an empty string instead of a crash.
     */
    public static String safePackageName(Context context) {
        String packageName;
        try {
            packageName = context.getPackageName();
        } catch (Throwable e) {
            packageName = "";
            Log.d("BravoTraBanner", "bundle error");
        }
        return packageName;
    }

}
