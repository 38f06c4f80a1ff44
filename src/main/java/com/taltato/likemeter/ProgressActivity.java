package com.taltato.likemeter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltato.likemeter.adapter.PostStore;
import com.taltato.likemeter.api.ApiFactory;
import com.taltato.likemeter.api.ApiService;
import com.taltato.likemeter.api.MediaPostRequest;
import com.taltato.likemeter.api.adapter.DateTimestampAdapter;
import com.taltato.likemeter.api.model.MediaInfo;
import com.taltato.likemeter.api.model.UserInfo;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.SessionPreferences;
import com.taltato.likemeter.utils.UserSession;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Counts the likes of the period given in the "period" extra: reads the account's posts from the
 * photo service, keeps those of the period, reads their likers, sends the results to the backend,
 * then stores posts, likers and totals in place of the previous run's.
 */
public class ProgressActivity extends ULMActivity {

    // the photo service's API; the property points runs at another host
    static final String PHOTO_API_URL = "https://api.instagram.com/v1/";

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimestampAdapter()).create();

    static class MediaPage {
        List<MediaInfo> data;
        Pagination pagination;
    }

    static class Pagination {
        String next_url;
    }

    static class Likers {
        List<UserInfo> data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSystemBars();
        setContentView(R.layout.activity_progress);

        final Settings.Period period = (Settings.Period) getIntent().getSerializableExtra("period");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    calculate(period);
                    return true;
                } catch (Exception e) {
                    AnalyticsHelper.logWarning(String.format("Calculate failed: %s", e.getMessage()));
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    Toast.makeText(ProgressActivity.this, R.string.err_calculate, Toast.LENGTH_LONG).show();
                }
                setResult(success ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }.execute();
    }

    private void calculate(Settings.Period period) throws IOException {
        String token = SessionPreferences.getInstance(this).getToken();
        String api = System.getProperty("likemeter.photo.url", PHOTO_API_URL);
        Date[] range = periodRange(period);

        List<MediaInfo> kept = new ArrayList<>();
        String next = api + "users/self/media/recent/?access_token=" + token;
        while (next != null) {
            MediaPage page = read(next, MediaPage.class);
            for (MediaInfo media : page.data) {
                if (!media.created_time.before(range[0]) && media.created_time.before(range[1])) kept.add(media);
            }
            next = page.pagination != null ? page.pagination.next_url : null;
        }

        Map<String, User> likers = new LinkedHashMap<>();
        List<Post> posts = new ArrayList<>();
        Date processed = new Date();
        long totalLikes = 0;
        for (MediaInfo media : kept) {
            for (UserInfo liker : read(api + "media/" + media.id + "/likes?access_token=" + token, Likers.class).data) {
                User user = likers.get(liker.id);
                if (user == null) {
                    user = new User(liker.id, liker.username, liker.profile_picture, 0L);
                    likers.put(liker.id, user);
                }
                user.setLikesCount(user.getLikesCount() + 1);
            }
            totalLikes += media.likes.count;
            posts.add(new Post(media.id, media.link, media.images.standard_resolution.url, media.images.thumbnail.url,
                    media.created_time, processed, media.likes.count));
        }

        User client = UserSession.getClient();
        ApiService service = ApiFactory.getApiService();
        service.sendResults("likes", period.name(), totalLikes, client.getUsername(), client.getDisplayName(),
                client.getImageUrl(), client.getId(), "2.1.3", "android", Locale.getDefault().getLanguage()).execute();
        service.sendMediaList(client.getUsername(), MediaPostRequest.createWithMediaList(posts)).execute();

        PostStore store = ULMApplication.getDatabase();
        store.clearTable("IGUsers");
        store.clearTable("IGPosts");
        for (Post post : posts) {
            store.insertPost(post.getId(), post.getLink(), post.getNormResUrl(), post.getLowResUrl(), processed, post.getCreatedTime(), post.getLikesCount());
        }
        for (User user : likers.values()) {
            store.insertUser(user);
        }
        store.insertStatsPeriod(new StatsPeriod(null, processed, totalLikes, (long) posts.size(), period));
    }

    private <T> T read(String url, Class<T> type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3500);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from the photo service");
        }
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "utf-8")) {
            return gson.fromJson(reader, type);
        }
    }

    /**
     * The period as [from, to): LAST_WEEK is the last seven days, the months and years are
     * calendar ones, ALL has no bounds.
     */
    static Date[] periodRange(Settings.Period period) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 1);
        switch (period) {
            case LAST_WEEK:
                from.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case THIS_MONTH:
            case LAST_MONTH:
                from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), 1, 0, 0, 0);
                if (period == Settings.Period.LAST_MONTH) {
                    to.setTime(from.getTime());
                    from.add(Calendar.MONTH, -1);
                }
                break;
            case THIS_YEAR:
            case LAST_YEAR:
                from.set(from.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
                if (period == Settings.Period.LAST_YEAR) {
                    to.setTime(from.getTime());
                    from.add(Calendar.YEAR, -1);
                }
                break;
            default:
                from.setTimeInMillis(0);
        }
        return new Date[]{from.getTime(), to.getTime()};
    }
}
