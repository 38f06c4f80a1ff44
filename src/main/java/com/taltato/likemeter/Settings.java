/*
 * Keeps two kinds of settings. Plain fields (enabled flag, share text, client app, user tag) are
 * seeded from string resources and travel between components through a Parcel. Flags for terms
 * accepted, private profile and ads disabled live in the default SharedPreferences. The Parcel
 * constructor restores only the plain fields, so the preference-backed methods need an instance
 * built with a Context.
 */
package com.taltato.likemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

public class Settings implements Parcelable {

    /**
     * Set only by the Context constructor; every preference getter and setter goes through it.
     */
    private SharedPreferences prefs;
    Boolean enabled;
    String shareText;
    String igClientApp;
    String userTag;

    public Settings(Context context){
        this.igClientApp = context.getString(R.string.ig_client_app);
        this.enabled = true;
        this.shareText = context.getString(R.string.share_text);
        this.userTag =  "";

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The int given to each constant equals its ordinal (0 to 5 in declaration order), which is
     * what lets fromInt index values() directly.
     */
    public enum Period {
        ALL(0),
        LAST_WEEK(1),
        LAST_MONTH(2),
        THIS_YEAR(3),
        LAST_YEAR(4),
        THIS_MONTH(5);

        private int intValue;

        Period(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Looks up by array position, not by intValue. For example, fromInt(5) returns THIS_MONTH,
         * and 6 or a negative value throws ArrayIndexOutOfBoundsException; reordering the
         * constants would change the mapping.
         */
        public static Period fromInt(int i) {
            return values()[i];
        }

        public int toInt() {
            return intValue;
        }
    }

    public String getIgClientApp() {
        return igClientApp;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setIgClientApp(String igClientApp) {
        this.igClientApp = igClientApp;
    }

    public String getShareText() {
        return shareText;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isTermsAccepted sees the new value immediately.
     */
    public void setTermsAccepted(Boolean termsAccepted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bTermsAccepted", termsAccepted);
        editor.apply();
    }


    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    /**
     * Defaults to false until setTermsAccepted has stored a value.
     */
    public Boolean isTermsAccepted(){
        return prefs.getBoolean("bTermsAccepted", false);
    }

    public void setPrivateProfile(Boolean privateProfile) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bPrivateProfile", privateProfile);
        editor.apply();
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public Boolean isPrivateProfile() {
        return prefs.getBoolean("bPrivateProfile", false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Stores bAdsDisabled as true; no method in this class writes it back to false.
     */
    public void disableAds(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bAdsDisabled", true);
        editor.apply();
    }

    /**
     * Field order here must match the Parcel constructor exactly. enabled is unboxed to 1 or 0, so
     * it must be non-null when this runs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.igClientApp);
        dest.writeString(this.shareText);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(this.userTag);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them: 1 becomes true and any other
     * int becomes false.
     */
    public Settings(Parcel in){
        this.igClientApp = in.readString();
        this.shareText = in.readString();
        this.enabled = in.readInt() == 1;
        this.userTag = in.readString();
    }

    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>()
    {
        @Override
        public Settings createFromParcel(Parcel source) {
            return new Settings(source);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };
}
