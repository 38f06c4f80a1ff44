/*
 * Checks the app's backend calls against the server reached through api(). The first test runs
 * ProfilePostTask for a saved session user and reads back what the server stored. profileAfterPost
 * saves the session, starts the task, idles Loopback until the task is FINISHED, then fetches that
 * user's profile. A null body becomes a null result, which is how a post that never reached the
 * server shows up. The second test posts results, media and a featured profile, then reads back
 * the lists the server returns.
 */
package com.taltato.likemeter.api;

import android.content.Context;

import com.bravotra.sdk.Loopback;
import com.taltato.likemeter.AppTestBase;
import com.taltato.likemeter.Post;
import com.taltato.likemeter.Settings;
import com.taltato.likemeter.StatsPeriod;
import com.taltato.likemeter.ULMApplication;
import com.taltato.likemeter.User;
import com.taltato.likemeter.api.model.FeaturedItem;
import com.taltato.likemeter.api.model.ListResponse;
import com.taltato.likemeter.api.model.MediaInfo;
import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.api.model.UserInfo;
import com.taltato.likemeter.api.model.UserProfileResponse;
import com.taltato.likemeter.utils.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackendTest extends AppTestBase {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Distinct fixed values let each sent field be matched: an extra count of 6 is the media
     * count, position 128 is followed_by and status 42 is follows.
     */
    static User user(String id, String username) {
        User user = new User(username);
        user.setId(id);
        user.setDisplayName("Full " + username);
        user.setExtraCount(6L);
        user.setPosition(128);
        user.setStatus(42);
        return user;
    }

    UserInfo profileAfterPost(User session) throws Exception {
        UserSession.saveUser(context, session);
        ProfilePostTask task = new ProfilePostTask();
        task.execute();
        // Waiting for FINISHED makes sure the post has completed before the profile is requested;
        // reading earlier could find nothing.
        Loopback.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        UserProfileResponse response = api().getUserProfile(session.getUsername()).execute().body();
        return response == null ? null : response.data;
    }

    @Test
    public void profileIsSentWithTheLatestTotalLikes() throws Exception {
        // The 77 total likes of this latest period should be sent along with the private flag set
        // on the next line.
        ULMApplication.getDatabase().insertStatsPeriod(new StatsPeriod(0L, new Date(5000L), 77L, 6L, Settings.Period.ALL));
        ULMApplication.getAppState().setPrivateProfile(true);
        UserInfo sent = profileAfterPost(user("1001", "sample"));
        assertEquals("1001", sent.id);
        assertEquals("Full sample", sent.full_name);
        assertEquals(Long.valueOf(77), sent.total_likes);
        assertTrue(sent.is_private);
        assertEquals(Long.valueOf(6), sent.counts.media);
        assertEquals(Long.valueOf(128), sent.counts.followed_by);
        assertEquals(Long.valueOf(42), sent.counts.follows);

        // A user with no id, and the default "likemeter" user, both leave no stored profile, so
        // the server's body is null.
        assertNull(profileAfterPost(user(null, "no.id")));
        assertNull(profileAfterPost(new User("likemeter")));
    }

    @Test
    public void postedResultsMediaAndFeaturedComeBackInTheLists() throws Exception {
        // The argument order is score type, period, score, username, display name, image and id,
        // followed by the version, platform and language strings.
        api().sendResults("likes", "ALL", 5L, "anna", "Anna", "a.png", "1", "2.1.3", "android", "en").execute();
        api().sendResults("likes", "ALL", 9L, "ben", "Ben", "b.png", "2", "2.1.3", "android", "en").execute();
        api().sendResults("likes", "ALL", 1L, "cleo", "Cleo", "c.png", "3", "2.1.3", "android", "en").execute();
        ListResponse<TopUser> actual = api().getTopActual().execute().body();
        // getTopActual sorts by score: ben 9, anna 5, cleo 1. getTopLatest puts the newest post
        // first: cleo, ben, anna.
        assertEquals(Arrays.asList("ben", "anna", "cleo"), names(actual.results));
        assertEquals(9L, actual.results.get(0).score.value);
        assertEquals(Arrays.asList("cleo", "ben", "anna"), names(api().getTopLatest().execute().body().results));

        // 1700000000000 ms is a whole second, so it survives the seconds-based date format
        // unchanged.
        Post post = new Post("m1", "http://127.0.0.1/p/m1", "norm.png", "low.png", new Date(1700000000000L), null, 4L);
        api().sendMediaList("anna", MediaPostRequest.createWithMediaList(List.of(post))).execute();
        MediaInfo media = api().getUserMediaList("anna").execute().body().results.get(0);
        assertEquals("m1", media.id);
        // The low-resolution image URL and the like count come back nested under the media's
        // images and likes objects.
        assertEquals("low.png", media.images.getLowResolution().getUrl());
        assertEquals(new Date(1700000000000L), media.created_time);
        assertEquals(4L, media.likes.count);

        assertTrue(api().sendFeaturedProfile(new FeaturedProfilePostRequest(user("2", "ben"), "receipt", "sig").toRequestBody()).execute().isSuccessful());
        FeaturedItem featured = api().getFeaturedProfiles().execute().body().results.get(0);
        assertEquals("ben", featured.user.username);
        assertFalse(featured.user.is_private);
    }

    /**
     * Maps each result to its username, keeping the order the server returned.
     */
    static List<String> names(List<TopUser> users) {
        return users.stream().map(u -> u.user.username).collect(java.util.stream.Collectors.toList());
    }
}
