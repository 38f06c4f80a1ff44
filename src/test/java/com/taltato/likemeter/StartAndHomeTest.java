/*
 * Follows the first screens. MainActivity requests the terms screen until terms are accepted. It
 * also asks for storage permission and explains a denial with a toast. Then the home screen is
 * checked before sign-in, after sign-in and after logout. Servers and helpers come from
 * AppTestBase. Screen results are fed back with `receiveResult`, and `waitFor` covers the home
 * screen's network loads.
 */
package com.taltato.likemeter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltato.likemeter.utils.SessionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest extends AppTestBase {

    @Test
    public void termsAreAskedOnceAndBackLeavesTheApp() {
        MainActivity main = startMain().get();
        // Terms are not yet accepted, so MainActivity must have requested the terms screen for a
        // result.
        ShadowActivity.IntentForResult terms = termsRequest(main);

        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms.intent).setup().get();
        termsScreen.findViewById(R.id.button_terms).performClick();
        // The terms button opens the terms page as a VIEW intent.
        assertEquals("https://app-portal.example/terms/", shadowOf(termsScreen).getNextStartedActivity().getDataString());
        termsScreen.findViewById(R.id.button_terms_accept).performClick();
        // Accepting sets RESULT_OK and finishes the terms screen.
        assertEquals(Activity.RESULT_OK, shadowOf(termsScreen).getResultCode());
        assertTrue(termsScreen.isFinishing());

        // Delivering RESULT_OK stores the flag and keeps MainActivity open.
        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, null);
        assertTrue(ULMApplication.getAppState().isTermsAccepted());
        assertFalse(main.isFinishing());
        // A fresh MainActivity makes no terms request once the flag is stored.
        assertNull(termsRequest(startMain().get())); // remembered

        ULMApplication.getAppState().setTermsAccepted(false);
        MainActivity again = startMain().get();
        // With the flag cleared again, a cancelled terms result finishes MainActivity.
        shadowOf(again).receiveResult(termsRequest(again).intent, Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndADenialIsExplained() {
        acceptTerms();
        MainActivity main = startMain().get();
        // MainActivity asks only for WRITE_EXTERNAL_STORAGE, with request code 0.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A denial must be explained with the `err_perm_fail` toast.
        main.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.err_perm_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeShowsTheSignedInProfileAndTopListsThenLogsOut() throws Exception {
        acceptTerms();
        // Posts one result for "anna" straight to the backend before MainActivity starts, so the
        // signed-out top list has exactly one entry.
        api().sendResults("likes", "ALL", 12L, "anna", "Anna", null, "2001", "2.1.3", "android", "en").execute();
        ActivityController<MainActivity> controller = startMain();
        View home = controller.get().findViewById(R.id.container);
        assertEquals(controller.get().getString(R.string.not_logged_in), text(home, R.id.lbl_profile_username));
        RecyclerView topUsers = home.findViewById(R.id.top_users_view);
        waitFor(() -> topUsers.getAdapter().getItemCount() == 1);
        assertEquals("Most liked", text(home, R.id.header_absolute_top));
        // Tapping the first top user opens a screen for a result with "anna" as its `username`
        // extra.
        topUsers.getChildAt(0).performClick();
        assertEquals("anna", shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("username"));

        Date processed = new Date(1000L);
        // Inserts post p1 with both dates at 1000 ms and 4 likes. After sign-in the top posts list
        // shows it as its one entry.
        ULMApplication.getDatabase().insertPost("p1", "u", "i", "t", processed, processed, 4L);
        signIn(controller);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.top_posts_view)).getAdapter().getItemCount());
        // The token comes from the sign-in redirect handled in `signIn`.
        assertEquals("sample-token", SessionPreferences.getInstance(controller.get()).getToken());
        waitFor(() -> text(home, R.id.lbl_profile_username).equals("@sample.account"));
        assertEquals("^ 6", text(home, R.id.lbl_posts_count));
        // Polls until the backend holds the account's profile, which the app sends after sign-in.
        waitFor(() -> profileSent("sample.account"));
        assertTrue(profileSent("sample.account"));

        // Logging out clears the token, resets the profile label and empties the posts table.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_logout));
        assertNull(SessionPreferences.getInstance(controller.get()).getToken());
        assertEquals(controller.get().getString(R.string.not_logged_in), text(home, R.id.lbl_profile_username));
        assertEquals(0, ULMApplication.getDatabase().getPostsCursor().getCount());
    }

    /**
     * Any exception from the request, such as a failed call while polling, counts as not sent yet.
     */
    boolean profileSent(String username) {
        try {
            return api().getUserProfile(username).execute().body() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
