/*
 * Runs the whole calculation path. `signedIn` accepts the terms, starts MainActivity, signs in and
 * waits for the profile. `calculate` picks a period from the calculate button's popup, runs the
 * ProgressActivity it requests to completion, and hands its result code back to MainActivity. The
 * tests then read the database, the backend API and the started activities to check several
 * things: what a run stores and sends, that a later run replaces the stored posts, and that a
 * failed or refused run leaves earlier results alone. `periodsAreCalendarRanges` tests
 * `ProgressActivity.periodRange` on its own. The last test checks the result cards, their saved
 * image files and the share intent.
 */
package com.taltato.likemeter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.utils.SessionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculateAndResultsTest extends AppTestBase {

    /** Chooses a period in the home screen's menu and runs the progress screen it starts. */
    ActivityController<ProgressActivity> calculate(MainActivity main, int position) throws Exception {
        main.findViewById(R.id.btn_calculate).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        // The popup's content view may wrap the list, so it is searched rather than cast.
        ListView periods = findList(popup.getContentView());
        // Clicks as a tap would, with the row view, position and id. The tests show position 0
        // starts the ALL period and position 1 LAST_WEEK.
        periods.performItemClick(periods.getChildAt(position), position, periods.getItemIdAtPosition(position));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checks that the next started request is the progress screen's, with the request code
        // MainActivity used for it.
        assertEquals(555, started.requestCode);
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, started.intent).setup();
        // ProgressActivity finishes itself on success and on failure alike, so waiting for that
        // covers both outcomes.
        waitFor(() -> progress.get().isFinishing());
        // Returns the progress screen's result code to MainActivity as Android would when the
        // screen closes. The controller is returned so callers can read the intent and result
        // code.
        shadowOf(main).receiveResult(started.intent, shadowOf(progress.get()).getResultCode(), null);
        return progress;
    }

    /**
     * Depth-first search that returns the first ListView found, or null. A non-group view fails
     * the loop test at once and ends its branch.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    MainActivity signedIn() throws Exception {
        acceptTerms();
        ActivityController<MainActivity> main = startMain();
        signIn(main);
        // The "@sample.account" label shows the profile has loaded after the sign-in redirect.
        waitFor(() -> text(main.get().findViewById(R.id.container), R.id.lbl_profile_username).equals("@sample.account"));
        return main.get();
    }

    @Test
    public void calculationStoresTheAccountsLikesAndSendsThem() throws Exception {
        // m6 a day old: the last week holds it alone
        Path account = Files.createTempFile("account", ".json");
        // Every occurrence of "1796000000" becomes now in seconds minus 86400 (one day). For
        // example, a clock at 1,700,000,000 s writes 1699913600.
        Files.writeString(account, Files.readString(Path.of("stubs/sample-account.json"))
                .replace("1796000000", String.valueOf(System.currentTimeMillis() / 1000 - 86400)));
        // Must run before `signedIn` so the app reads the edited account rather than the default
        // one.
        startPhotos(account);
        MainActivity main = signedIn();
        ActivityController<ProgressActivity> progress = calculate(main, 0);
        assertEquals(Settings.Period.ALL, progress.get().getIntent().getSerializableExtra("period"));
        assertEquals(Activity.RESULT_OK, shadowOf(progress.get()).getResultCode());

        // The stored stats row for the ALL run: 9 likes over 6 posts, with m6 as top post and four
        // likers led by one with 3 likes.
        StatsPeriod stats = ULMApplication.getDatabase().findStatsPeriod(null);
        assertEquals(Long.valueOf(9), stats.getTotalLikes());
        assertEquals(Long.valueOf(6), stats.getTotalPosts());
        assertEquals("m6", ULMApplication.getDatabase().getTopPosts(9L, stats.getDate()).get(0).getId());
        List<User> likers = ULMApplication.getDatabase().getTopUsers(8L);
        assertEquals(4, likers.size());
        assertEquals(Long.valueOf(3), likers.get(0).getLikesCount());
        assertEquals("dan", likers.get(3).getUsername());

        // The run also sent results to the backend: the top entry is the account with score 9, and
        // six of its media were posted.
        TopUser sent = api().getTop().execute().body().results.get(0);
        assertEquals("sample.account", sent.user.username);
        assertEquals(9L, sent.score.value);
        assertEquals(6, api().getUserMediaList("sample.account").execute().body().results.size());

        assertEquals(ResultsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a run of another period replaces the stored posts
        calculate(main, 1);
        // Only m6 falls in LAST_WEEK, so the row now holds 3 likes and the posts table one post.
        // The earlier six were replaced, not added to.
        assertEquals(Long.valueOf(3), ULMApplication.getDatabase().findStatsPeriod(null).getTotalLikes());
        assertEquals(1, ULMApplication.getDatabase().getPostsCursor().getCount());
        // a run that the backend can't take leaves the previous results
        backend.stop();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calculate(main, 0).get()).getResultCode());
        assertEquals(main.getString(R.string.err_calculate), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.Period.LAST_WEEK, ULMApplication.getDatabase().findStatsPeriod(null).getPeriodType());
        assertEquals(1, ULMApplication.getDatabase().getPostsCursor().getCount());
    }

    /**
     * Wraps a Date in a default-zone Calendar so its fields can be read.
     */
    static Calendar at(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Test
    public void periodsAreCalendarRanges() {
        Calendar now = Calendar.getInstance();
        Date[] lastMonth = ProgressActivity.periodRange(Settings.Period.LAST_MONTH);
        Calendar from = at(lastMonth[0]), to = at(lastMonth[1]);
        // Previous month with a wrap: in January (0), (0 + 11) % 12 = 11, December.
        assertEquals((now.get(Calendar.MONTH) + 11) % 12, from.get(Calendar.MONTH));
        assertEquals(now.get(Calendar.MONTH), to.get(Calendar.MONTH));
        assertEquals(1, from.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, to.get(Calendar.DAY_OF_MONTH));
        // The four fields are never negative, so a zero sum means the range starts exactly at
        // midnight.
        assertEquals(0, from.get(Calendar.HOUR_OF_DAY) + from.get(Calendar.MINUTE) + from.get(Calendar.SECOND) + from.get(Calendar.MILLISECOND));

        Date[] lastYear = ProgressActivity.periodRange(Settings.Period.LAST_YEAR);
        assertEquals(now.get(Calendar.YEAR) - 1, at(lastYear[0]).get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, at(lastYear[0]).get(Calendar.MONTH));
        assertEquals(now.get(Calendar.YEAR), at(lastYear[1]).get(Calendar.YEAR));
        assertEquals(1, at(lastYear[1]).get(Calendar.DAY_OF_YEAR));

        Date[] thisMonth = ProgressActivity.periodRange(Settings.Period.THIS_MONTH);
        assertEquals(1, at(thisMonth[0]).get(Calendar.DAY_OF_MONTH));
        assertTrue(thisMonth[1].after(now.getTime()));
        long week = now.getTimeInMillis() - ProgressActivity.periodRange(Settings.Period.LAST_WEEK)[0].getTime();
        // Dividing by 86,400,000 ms per day and rounding absorbs a one-hour daylight-saving shift.
        // For example, 7 days minus an hour still rounds to 7.
        assertEquals(7, Math.round(week / 86400000.0));
        // ALL starts at the epoch, time 0.
        assertEquals(0, ProgressActivity.periodRange(Settings.Period.ALL)[0].getTime());
    }

    @Test
    public void aRefusedTokenCancelsTheCalculation() throws Exception {
        MainActivity main = signedIn();
        // Replaces the stored token. The run that follows must be cancelled with the error toast
        // and store no stats row.
        SessionPreferences.getInstance(main).setToken("expired");
        ActivityController<ProgressActivity> progress = calculate(main, 1);
        assertEquals(Settings.Period.LAST_WEEK, progress.get().getIntent().getSerializableExtra("period"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(progress.get()).getResultCode());
        assertEquals(main.getString(R.string.err_calculate), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ULMApplication.getDatabase().findStatsPeriod(null));
    }

    @Test
    public void resultsRenderBothCardsAndShareTheTopLikers() throws Exception {
        MainActivity main = signedIn();
        calculate(main, 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "Likemeter/results");
        // The rename only succeeds if `calculate` created the folder. Moving it away means files
        // found below must have been written by ResultsActivity.
        assertTrue(saved.renameTo(new File(saved.getParentFile(), "earlier"))); // the results save makes the folder anew
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        File posts = new File(ULMApplication.getResultsDirectory(), "likemeter_results.jpg");
        File users = new File(ULMApplication.getResultsDirectory(), "likemeter_results_users.jpg");
        // Waits for both JPG files and for two 640-pixel-wide cards on screen.
        waitFor(() -> posts.exists() && users.exists() && cards(results).size() == 2);
        assertTrue(posts.length() > 0 && users.length() > 0);
        List<Bitmap> cards = cards(results);
        assertEquals(640, cards.get(0).getWidth());
        // The first card is 640 × 774 and the second is square, 640 × 640.
        assertEquals(774, cards.get(0).getHeight());
        assertEquals(640, cards.get(1).getWidth());
        assertEquals(640, cards.get(1).getHeight());
        assertEquals("image/*", results.createShareIntent(null).getType()); // the share reads the saved card

        assertTrue(shadowOf(results).clickMenuItem(R.id.action_share));
        Intent share = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing `text` as the message shows the share text if the check fails. It must name the
        // top likers anna and dan.
        assertTrue(text, text.contains("@anna") && text.contains("@dan"));
    }

    /**
     * Collects, in fragment order, the bitmaps of the pages' result images that are 640 wide.
     * Pages without a view and images of any other width are skipped.
     */
    static List<Bitmap> cards(ResultsActivity results) {
        List<Bitmap> cards = new java.util.ArrayList<>();
        for (android.support.v4.app.Fragment page : results.getSupportFragmentManager().getFragments()) {
            ImageView image = page.getView() == null ? null : (ImageView) page.getView().findViewById(R.id.result_image_view);
            if (image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 640) {
                cards.add(((BitmapDrawable) image.getDrawable()).getBitmap());
            }
        }
        return cards;
    }
}
