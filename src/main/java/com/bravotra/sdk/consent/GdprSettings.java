/*
 * Reads the stored IAB subject-to-GDPR value from the default shared preferences and returns "Nil"
 * when it is unset; isGdprApplicable answers false without reading preferences.
 */
package com.bravotra.sdk.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GdprSettings {

    public static boolean isGdprApplicable(Context context){
        return false;
    }

    public static String getSubjectToGdpr(Context context){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("IABConsent_SubjectToGDPR", "Nil");
    }

}
