/*
 * Tests the Top tab and the profile screen against the backend reached through api(), seeding it
 * first. postResult posts a likes score and user builds a User with fixed counts; both feed the
 * backend before an activity starts. topPages clicks the Top nav item and polls the TopFragment's
 * child pages until two of them list the expected number of users. showProfile builds
 * ProfileActivity with a username extra and resumes it twice, so each profile is loaded twice.
 * Each test then reads labels and list rows to check what the backend holds.
 */
package com.taltato.likemeter;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.taltato.likemeter.api.FeaturedProfilePostRequest;
import com.taltato.likemeter.api.ProfilePostRequest;
import com.taltato.likemeter.api.MediaPostRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopAndProfileTest extends AppTestBase {

    void postResult(String username, long likes) throws Exception {
        // The same string serves as username, display name and id, with no image, going by the
        // argument order used in BackendTest. The likes value is the score the most-liked list
        // sorts by.
        api().sendResults("likes", "ALL", likes, username, username, null, username, "2.1.3", "android", "en").execute();
    }

    /**
     * The fixed counts come back on the profile screen. An extra count of 2 shows as posts "^ 2",
     * position 30 as followers and status 20 as following.
     */
    static User user(String username) {
        User user = new User(username);
        user.setId("id-" + username);
        user.setExtraCount(2L);
        user.setPosition(30);
        user.setStatus(20);
        return user;
    }

    /** The Top screen's two pages, once both have their featured card and list. */
    List<View> topPages(MainActivity main, int users) throws Exception {
        main.findViewById(R.id.nav_top).performClick();
        List<View> pages = new ArrayList<>();
        // The page list is rebuilt on each poll. A page counts only once its list holds exactly
        // the expected number of users, so pages that are still empty or still loading are
        // skipped.
        waitFor(() -> {
            pages.clear();
            for (android.support.v4.app.Fragment top : main.getSupportFragmentManager().getFragments()) {
                if (!(top instanceof TopFragment)) continue;
                for (android.support.v4.app.Fragment page : top.getChildFragmentManager().getFragments()) {
                    View v = page.getView();
                    if (v != null && ((RecyclerView) v.findViewById(R.id.list_view)).getAdapter().getItemCount() == users) pages.add(v);
                }
            }
            // The two pages are the most-liked and the latest lists, told apart later by their
            // headers.
            return pages.size() == 2;
        });
        return pages;
    }

    @Test
    public void topShowsFeaturedAndBothListsRefreshesAndOpensProfiles() throws Exception {
        acceptTerms();
        postResult("ben", 9);
        postResult("anna", 5);
        // Featuring cleo should put her on the featured card of both pages.
        api().sendFeaturedProfile(new FeaturedProfilePostRequest(user("cleo"), "{}", "sig").toRequestBody()).execute();
        MainActivity main = startMain().get();
        List<View> pages = topPages(main, 2);
        for (View page : pages) {
            assertEquals("cleo", text(page, R.id.featured_username));
            assertEquals(View.VISIBLE, page.findViewById(R.id.container_featured).getVisibility());
        }
        // The test does not assume a page order: the page whose header reads Most liked is the
        // best list, and the other one must be Latest.
        View best = text(pages.get(0), R.id.header_top_results).equals("Most liked") ? pages.get(0) : pages.get(1);
        View latest = best == pages.get(0) ? pages.get(1) : pages.get(0);
        assertEquals("Latest", text(latest, R.id.header_top_results));
        RecyclerView bestList = best.findViewById(R.id.list_view);
        // ben, with 9 likes, leads the most-liked list, while anna, posted last, leads the latest
        // list.
        assertEquals("ben", text(bestList.getChildAt(0), R.id.top_username));
        assertEquals("anna", text(((RecyclerView) latest.findViewById(R.id.list_view)).getChildAt(0), R.id.top_username));

        postResult("dan", 1);
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection and called, as a pull-down gesture would do.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(best.findViewById(R.id.list_refresh_layout))).onRefresh();
        // dan's new result makes three users, so the reload has happened once the adapter counts
        // three.
        waitFor(() -> bestList.getAdapter().getItemCount() == 3);
        assertEquals(3, bestList.getAdapter().getItemCount());

        // The top row is ben, so tapping it should start ProfileActivity for a result, with ben as
        // the username extra.
        bestList.getChildAt(0).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
        assertEquals("ben", profile.intent.getStringExtra("username"));
    }

    @Test
    public void becomeFeaturedRunsThePurchaseFlowWhichStaysUnpaid() throws Exception {
        acceptTerms();
        api().sendFeaturedProfile(new FeaturedProfilePostRequest(user("cleo"), "{}", "sig").toRequestBody()).execute();
        MainActivity main = startMain().get();
        // Billing setup must already be done when the activity comes back, because the button is
        // clicked without waiting.
        assertTrue(main.getController().getSetupDone());
        // No results were posted, so both lists are empty and topPages waits for zero rows. The
        // first page's button is the one used.
        Button become = topPages(main, 0).get(0).findViewById(R.id.btn_become_featured);
        assertEquals(View.VISIBLE, become.getVisibility());
        become.performClick();
        // The billing helper answers the purchase flow at once with billing unavailable, and
        // MainActivity logs the finished result. get(0) requires that message to be the first line
        // MainActivity logged.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg.contains("Purchase finished: IabResult: Billing unavailable"));
        // Nothing was bought, so the featured list still holds only cleo.
        assertEquals(1, api().getFeaturedProfiles().execute().body().results.size());
    }

    /** The profile screen, shown and then resumed again, which loads the profile once more. */
    static ProfileActivity showProfile(String username) {
        // The extra pause and resume after setup gives the second load that the cover-file check
        // relies on.
        return Robolectric.buildActivity(ProfileActivity.class, new android.content.Intent().putExtra("username", username))
                .setup().pause().resume().get();
    }

    @Test
    public void profileShowsTheBackendsProfileAndMedia() throws Exception {
        // This period's 1234 likes is what the profile below is expected to show, formatted as
        // "1,234".
        ULMApplication.getDatabase().insertStatsPeriod(new StatsPeriod(0L, new Date(), 1234L, 2L, Settings.Period.ALL));
        api().sendProfileInfo("anna", new ProfilePostRequest(user("anna")).toRequestBody()).execute();
        Post post = new Post("m1", "l", "n.png", "low.png", new Date(), null, 3L);
        // The same post sent twice gives two media rows, so the list has loaded once the adapter
        // counts two.
        api().sendMediaList("anna", MediaPostRequest.createWithMediaList(List.of(post, post))).execute();
        ProfileActivity activity = showProfile("anna");
        View profile = activity.findViewById(R.id.profile_container);
        RecyclerView media = profile.findViewById(R.id.user_posts_view);
        waitFor(() -> media.getAdapter().getItemCount() == 2);
        assertEquals(2, media.getAdapter().getItemCount());
        assertEquals("@anna", text(profile, R.id.lbl_username));
        assertEquals("* 1,234", text(profile, R.id.lbl_likes_count));
        assertEquals("^ 2", text(profile, R.id.lbl_posts_count));
        assertEquals("30\nfollowers", text(profile, R.id.btn_followers));
        assertEquals("20\nfollowing", text(profile, R.id.btn_following));

        // Once the private flag is set, the next profile shows "--" for likes and counts, and
        // shows the private-account text in place of media.
        ULMApplication.getAppState().setPrivateProfile(true);
        api().sendProfileInfo("ben", new ProfilePostRequest(user("ben")).toRequestBody()).execute();
        View hidden = showProfile("ben").findViewById(R.id.profile_container);
        waitFor(() -> text(hidden, R.id.lbl_username).equals("@ben"));
        assertEquals("* --", text(hidden, R.id.lbl_likes_count));
        assertEquals("--\nfollowers", text(hidden, R.id.btn_followers));
        assertEquals(activity.getString(R.string.account_is_private), text(hidden, R.id.media_list_empty));

        showProfile("nobody"); // the backend answers 404
        // The failed lookup shows only as a warning logged under the FirebaseAnalytics tag, which
        // is what warned() searches.
        waitFor(() -> warned("Got null user profile"));
        assertTrue(warned("Got null user profile"));

        User al = user("al");
        // The image URL is built from the photos server's URL by replacing its "v1/" segment with
        // the images path.
        al.setImageUrl(photos.url().replace("v1/", "images/al.png"));
        api().sendProfileInfo("al", new ProfilePostRequest(al).toRequestBody()).execute();
        // The cover is cached as the username plus ".jpg" in the activity's cache directory.
        File cover = new File(showProfile("al").getCacheDir(), "al.jpg");
        waitFor(() -> cover.length() > 0); // each of the two resumes writes it, truncating it first
        assertTrue(cover.exists());
    }

    static boolean warned(String message) {
        // Any line under that tag that contains the text counts, whatever its log level.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(message));
    }
}
