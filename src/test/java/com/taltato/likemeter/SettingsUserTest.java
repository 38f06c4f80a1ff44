/*
 * Checks that `Settings` and `User` survive a round trip through a Parcel. It also checks that the
 * terms and private-profile flags set on one `Settings` are seen by new instances on the same
 * context, and that `Settings.Period` converts to an int and back. `written` serializes a
 * Parcelable and rewinds the parcel so `CREATOR` reads from the start.
 */
package com.taltato.likemeter;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsUserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Parcel written(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Without rewinding, reading would start where writing ended and find no data.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void settingsTravelInAParcel() {
        Settings settings = new Settings(context);
        settings.setShareText("shared");
        settings.setUserTag("tag");
        settings.setEnabled(false);
        Settings copy = Settings.CREATOR.createFromParcel(written(settings));
        assertEquals("shared", copy.getShareText());
        // Not set by the test; the copy must still carry the app's `ig_client_app` string that a
        // context-built `Settings` holds.
        assertEquals(context.getString(R.string.ig_client_app), copy.getIgClientApp());
        assertEquals("tag", copy.userTag);
        assertFalse(copy.enabled);
    }

    @Test
    public void preferenceFlagsAreShared() {
        Settings settings = new Settings(context);
        assertFalse(settings.isTermsAccepted());
        assertFalse(settings.isPrivateProfile());
        settings.setTermsAccepted(true);
        settings.setPrivateProfile(true);
        // New instances see both flags, so they are stored outside the object rather than in its
        // fields.
        assertTrue(new Settings(context).isTermsAccepted());
        assertTrue(new Settings(context).isPrivateProfile());
    }

    @Test
    public void periodMapsToItsInt() {
        for (Settings.Period period : Settings.Period.values()) {
            // Every period must come back unchanged after `toInt` then `fromInt`.
            assertEquals(period, Settings.Period.fromInt(period.toInt()));
        }
        assertEquals(Settings.Period.THIS_MONTH, Settings.Period.fromInt(5));
    }

    @Test
    public void userTravelsInAParcel() {
        // Arguments are id, username, image URL and likes count, as the checks below read them
        // back.
        User user = new User("7", "ann", "http://127.0.0.1/a.jpg", 12L);
        user.setDisplayName("Ann");
        user.setExtraCount(3L);
        user.setPosition(2);
        user.setStatus(1);
        User copy = User.CREATOR.createFromParcel(written(user));
        assertEquals("7", copy.getId());
        assertEquals("ann", copy.getUsername());
        assertEquals("Ann", copy.getDisplayName());
        assertEquals("http://127.0.0.1/a.jpg", copy.getImageUrl());
        assertEquals(Long.valueOf(12), copy.getLikesCount());
        assertEquals(Long.valueOf(3), copy.getExtraCount());
        assertEquals(2, copy.getPosition());
        assertEquals(1, copy.getStatus());
    }
}
