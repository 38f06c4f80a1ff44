/*
 * Drives the home screen: it shows the session user's name, post and like counts, avatar and
 * blurred cover, plus horizontal lists of top posts from the local store and top users from the
 * API. onCreate takes the shared database as the post store, onCreateView binds the views, and
 * onViewCreated wires the calculate button and FAB, which start activities for a result through
 * the host MainActivity. On each resume the fragment registers itself as the activity's token
 * listener, so onAction calls refreshUi after a token change and, with a token, ProfileLoadingTask
 * fetches the profile, saves it to UserSession and refreshes again. The inner AsyncTasks write
 * into view fields that onDestroyView nulls, so their callbacks check for null or isVisible before
 * touching them.
 */
package com.taltato.likemeter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltato.likemeter.adapter.PostStore;
import com.taltato.likemeter.adapter.TopPostsAdapter;
import com.taltato.likemeter.adapter.TopUserClickListener;
import com.taltato.likemeter.adapter.UserAdapter;
import com.taltato.likemeter.api.ApiFactory;
import com.taltato.likemeter.api.ProfilePostTask;
import com.taltato.likemeter.api.model.ListResponse;
import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.FastBlur;
import com.taltato.likemeter.utils.ImageLoaderHelper;
import com.taltato.likemeter.utils.SessionPreferences;
import com.taltato.likemeter.utils.TypefaceHelper;
import com.taltato.likemeter.utils.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives top-user taps from UserAdapter through onUserClick and token changes from MainActivity
 * through onAction.
 */
public class HomeFragment extends Fragment implements TopUserClickListener, Callback {

    private ImageView coverView;
    private ImageView avatarView;
    private TextView usernameLabel;
    private TextView likesLabel;
    private TextView postsLabel;
    private TextView headerLabel;
    private Button calculateButton;

    private FloatingActionButton fab;

    LinearLayout topPostsContainer;
    LinearLayout topUsersContainer;

    RecyclerView topPostsView;
    RecyclerView topUsersView;
    UserAdapter topUsersAdapter;
    PostStore postStore;
    ParallaxScrollView scrollView;

    /**
     * Uses the default locale's grouping, so in an English locale 12345 is shown as "12,345".
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Rebuilds the header from the cached session user and reloads both top lists; it dereferences
     * the view fields without null checks, so it must run only while the view is bound.
     */
    private void refreshUi() {

        User user = UserSession.getClient();

        // standard info
        if (user.getUsername().equals("likemeter"))
            usernameLabel.setText(getString(R.string.not_logged_in));
        else
            usernameLabel.setText(String.format("@%s", user.getUsername()));

        // The extra count is the media count stored by ProfileLoadingTask; 1234 shows as "^
        // 1,234", drawn with the icon font applied in onViewCreated.
        postsLabel.setText(String.format("^ %s", numberFormat.format(user.getExtraCount())));
        // When the database returns a stats period for a null argument, its total likes replace
        // the user's likes count before display; otherwise the stored count is kept.
        StatsPeriod latestStats = ULMApplication.getDatabase().findStatsPeriod(null);
        if (latestStats != null)
            user.setLikesCount(latestStats.getTotalLikes());

        likesLabel.setText(String.format("* %s", numberFormat.format(user.getLikesCount())));

        // cover.jpg is written by CoverLoadingTask, so the last blurred cover appears at once
        // while a new one loads.
        File coverFile = new File(ULMApplication.getResultsDirectory(), "cover.jpg");
        if (coverFile.exists()) {
            ImageLoaderHelper.displayImage(coverView, "file://" + coverFile.getAbsolutePath(), R.mipmap.placeholder_background);
        }

        // With an image URL, CoverLoadingTask loads the avatar and regenerates the cover; without
        // one, both placeholders are set, replacing any cached cover shown just above.
        if (user.getImageUrl() != null) {
            CoverLoadingTask coverTask = new CoverLoadingTask();
            coverTask.execute();
        } else {

            avatarView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.avatar_placeholder));
            coverView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.placeholder_background));
        }

        loadTopLists(user);
    }

    /**
     * Replaces the top-posts adapter with one over a fresh cursor from the post store and starts a
     * network fetch of top users; after onAction's clearAll the new cursor holds no posts.
     */
    private void loadTopLists(User user) {
        TopPostsAdapter adapter = new TopPostsAdapter(getActivity(), postStore.getPostsCursor());
        // Passing false keeps the existing item views to be rebound instead of recycling them all
        // first.
        topPostsView.swapAdapter(adapter, false);
        TopUsersTask topUsersTask = new TopUsersTask();
        topUsersTask.execute();
    }

    // load current user profile here
    private void loadProfile() {
        // execute async task
        ProfileLoadingTask task = new ProfileLoadingTask();
        // The token is the single params entry that ProfileLoadingTask formats into its request
        // URL.
        task.execute(SessionPreferences.getInstance(getContext()).getToken());
    }

    @Override
    public void onUserClick(TopUser user) {
        // Because the activity starts ProfileActivity, the result goes to the activity's
        // onActivityResult under code 557, not to this fragment.
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("username", user.user.username);
        getActivity().startActivityForResult(intent, 557);
    }

    @Override
    public void onAction(String token) {
        // Refreshes at once from the cached session user; with a token the profile load refreshes
        // again after it finishes.
        refreshUi();

        if (token != null) {
            loadProfile();
        }
        else {
            // Without a token the stored posts are cleared, so the reloaded top-posts list is
            // empty.
            postStore.clearAll();
            loadTopLists(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared database serves as the post store here and also answers findStatsPeriod in
        // refreshUi.
        postStore = ULMApplication.getDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        coverView = (ImageView) rootView.findViewById(R.id.image_profile_cover);
        avatarView = (ImageView) rootView.findViewById(R.id.image_profile_avatar);
        usernameLabel = (TextView) rootView.findViewById(R.id.lbl_profile_username);
        likesLabel = (TextView) rootView.findViewById(R.id.lbl_likes_count);
        postsLabel = (TextView) rootView.findViewById(R.id.lbl_posts_count);
        headerLabel = (TextView) rootView.findViewById(R.id.header_absolute_top);

        // Buttons
        calculateButton = (Button) rootView.findViewById(R.id.btn_calculate);

        topPostsContainer = (LinearLayout) rootView.findViewById(R.id.container_top_posts);
        topPostsView = (RecyclerView) rootView.findViewById(R.id.top_posts_view);
        // This first adapter shows the current cursor until loadTopLists swaps in a new one.
        topPostsView.setAdapter(new TopPostsAdapter(getActivity(), postStore.getPostsCursor()));
        topPostsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topPostsView.setItemAnimator(new DefaultItemAnimator());

        topUsersContainer = (LinearLayout) rootView.findViewById(R.id.container_top_users);
        topUsersView = (RecyclerView) rootView.findViewById(R.id.top_users_view);

        // The adapter gets this fragment as its click listener, so taps on a top user reach
        // onUserClick.
        topUsersAdapter = new UserAdapter(this);
        topUsersView.setAdapter(topUsersAdapter);
        topUsersView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        topUsersView.setItemAnimator(new DefaultItemAnimator());

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        scrollView = (ParallaxScrollView) rootView.findViewById(R.id.parallax_scrollview);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // TopUsersTask checks topUsersAdapter for null, so a result arriving after this point is
        // dropped.
        topUsersAdapter = null;
        postStore = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Nulling the view fields lets the destroyed hierarchy be freed; CoverLoadingTask and
        // TopUsersTask test these fields before writing to them.
        super.onDestroyView();

        topUsersView = null;
        topUsersContainer = null;
        topPostsView = null;
        topPostsContainer = null;
        calculateButton = null;
        headerLabel = null;
        postsLabel = null;
        likesLabel = null;
        usernameLabel = null;
        avatarView = null;
        coverView = null;

        fab = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        fab.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Casts the host to MainActivity, so this fragment must be hosted by that activity or this
        // throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // Registered on every resume so token changes reach this instance through onAction.
        activity.setTokenListener(this);

        fab.setVisibility(View.GONE);

        activity.setAuthMenuVisible(true);

        AnalyticsHelper.setScreen("Home Screen", activity, getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start puts the parallax header back at the top.
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TypefaceHelper.applyIconFont(likesLabel);
        TypefaceHelper.applyIconFont(postsLabel);

        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An unauthorized user is sent to login; an authorized one picks a period from a
                // popup menu anchored to the button.
                if(!((MainActivity)getActivity()).isAuthorized()){
                    // execute login operation here
                    ((MainActivity)getActivity()).login();
                }
                else {

                    // get the period
                    PopupMenu popup = new PopupMenu(getActivity(), calculateButton);
                    popup.getMenuInflater().inflate(R.menu.menu_period, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // ALL and "all" stay in place when the clicked id matches no case.
                            Settings.Period period = Settings.Period.ALL;

                            String periodName = "all";
                            // Maps the menu id to the Period sent to ProgressActivity and to the
                            // name logged to analytics; for example period_last_month gives
                            // LAST_MONTH and "last month".
                            switch (item.getItemId()) {

                                case R.id.period_all:
                                    period = Settings.Period.ALL;
                                    periodName = "all";
                                    break;
                                case R.id.period_last_week:
                                    period = Settings.Period.LAST_WEEK;
                                    periodName = "last week";
                                    break;
                                case R.id.period_last_month:
                                    period = Settings.Period.LAST_MONTH;
                                    periodName = "last month";
                                    break;
                                case R.id.period_last_year:
                                    period = Settings.Period.LAST_YEAR;
                                    periodName = "last year";
                                    break;
                                case R.id.period_this_month:
                                    period = Settings.Period.THIS_MONTH;
                                    periodName = "this month";
                                    break;
                                case R.id.period_this_year:
                                    period = Settings.Period.THIS_YEAR;
                                    periodName = "this year";
                                    break;
                            }

                            Intent intent = new Intent(getContext(), ProgressActivity.class);
                            intent.putExtra("period", period);

                            // Uses the same request code, 555, as the FAB's ResultsActivity
                            // launch.
                            getActivity().startActivityForResult(intent, 555);

                            AnalyticsHelper.logUserEvent("Calculate", periodName);

                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });

                    popup.show();
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ResultsActivity.class);
                getActivity().startActivityForResult(intent, 555);
            }
        });
    }

    /**
     * Downloads the self profile in the background into body, then parses it on the UI thread; the
     * stream and body fields carry data between the two phases, and if the download or read fails,
     * body keeps its initial value and the parse falls into its catch blocks.
     */
    protected class ProfileLoadingTask extends AsyncTask<String, Void, Void> {

        InputStream stream = null;
        String body = "";

        @Override
        protected Void doInBackground(String... params) {

            URL url;
            try {

                // The base comes from the system property likemeter.photo.url or the default, and
                // the token fills %s; token abc gives base + "users/self/?access_token=abc".
                String requestUrl = String.format(System.getProperty("likemeter.photo.url", "https://api.instagram.com/v1/") + "users/self/?access_token=%s", (Object[])params);

                url = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Only the connect phase is bounded, at 3500 ms.
                urlConnection.setConnectTimeout(3500);

                // getResponseCode sends the request, so the status is logged before the body is
                // read.
                Log.d("Profile-loader", "Response Code: " + urlConnection.getResponseCode());

                // HttpURLConnection throws IOException here for an error status, leaving stream
                // null.
                stream = new BufferedInputStream(urlConnection.getInputStream());
            }

            catch(MalformedURLException ex){
                ex.printStackTrace();
            }

            catch(IOException ex){
                ex.printStackTrace();
            }

            // convert the bytes to a string
            try{

                // Decodes as UTF-8 and re-terminates each line with "\n" while building body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                stream.close();
                body = sb.toString();

                return null;
            }
            catch(Exception e){
                // A null stream from a failed request also ends here, through the exception raised
                // when wrapping it.
                Log.e("Profile-loader", "Error converting result: " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try{
                JSONObject resultSet = new JSONObject(body);
                JSONObject data = resultSet.getJSONObject("data");

                if(data != null) {

                    // Maps the JSON fields onto User: media goes to the extra count, followed_by
                    // to position and follows to status.
                    User user = new User(data.getString("username"));
                    user.setId(data.getString("id"));
                    user.setDisplayName(data.getString("full_name"));
                    user.setImageUrl(data.getString("profile_picture"));

                    JSONObject counts = data.getJSONObject("counts");
                    if(counts != null) {
                        user.setExtraCount(counts.getLong("media"));
                        user.setPosition(counts.getInt("followed_by"));
                        user.setStatus(counts.getInt("follows"));
                    }

                    // save to prefs
                    UserSession.saveUser(getContext(), user);
                }

                // profile post task
                ProfilePostTask task = new ProfilePostTask();
                // Runs only after the profile parsed and was saved, since any JSON error skips
                // this line.
                task.execute();

            } catch(JSONException ex) {
                // JSON errors are reported as analytics warnings; a NullPointerException is
                // swallowed without a log.
                AnalyticsHelper.logWarning(String.format("ProfileLoadingTask JSON exception: %s", ex.getMessage()));
            } catch(NullPointerException ex){

            } finally {
                // Runs whether parsing succeeded or not, but only while the fragment is visible,
                // so nulled views are not touched.
                if(isVisible())
                    refreshUi();
            }
        }
    }

    /**
     * Loads the session avatar synchronously, shows it through publishProgress, writes a blurred
     * copy to cover.jpg, then shows that file on the UI thread.
     */
    protected class CoverLoadingTask extends AsyncTask<String, Bitmap, Void>{

        @Override
        protected Void doInBackground(String... params) {

            // Reads the URL from the session when it runs, ignoring any execute arguments.
            String url = UserSession.getClient().getImageUrl();
            if (url == null)
                return null;

            Bitmap loadedImage = ImageLoader.getInstance().loadImageSync(url);
            if(loadedImage == null) {
                Log.d("Cover loading task", "Got null image loaded");
                return null;
            }

            publishProgress(loadedImage);

            // blur background
            Bitmap blurred = FastBlur.fastBlur(loadedImage.copy(Bitmap.Config.ARGB_8888, true), 12, true);
            try {
                File coverFile = new File(ULMApplication.getResultsDirectory(), "cover.jpg");
                FileOutputStream out = new FileOutputStream(coverFile);
                // Overwrites the cover at full JPEG quality; refreshUi shows this file on its next
                // call.
                blurred.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
            catch (Exception e) {
                AnalyticsHelper.logWarning(String.format("%s: %s", "Save blurred cover", e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            File coverFile = new File(ULMApplication.getResultsDirectory(), "cover.jpg");
            // If this run failed to save, an earlier cover.jpg is shown if one exists.
            if (coverFile.exists()) {
                if (coverView != null) {
                    ImageLoaderHelper.displayImage(coverView, "file://" + coverFile.getAbsolutePath(), R.mipmap.placeholder_background);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... loadedImage) {
            super.onProgressUpdate(loadedImage);

            // Runs on the UI thread and skips the avatar once onDestroyView has nulled it.
            if(loadedImage[0] != null)
                if(avatarView != null)
                    avatarView.setImageBitmap(loadedImage[0]);
        }
    }

    /**
     * Fetches the top-users list with a blocking API call in the background and loads it into the
     * adapter on the UI thread.
     */
    protected class TopUsersTask extends AsyncTask<Void, Void, ListResponse<TopUser>>{

        @Override
        protected ListResponse<TopUser> doInBackground(Void... params) {

            ListResponse<TopUser> topUsers = null;
            try {
                topUsers = ApiFactory.getApiService().getTop().execute().body();
            } catch (IOException e) {
                // On IOException the task returns null, which onPostExecute treats as an empty
                // list.
                e.printStackTrace();
            }

            return topUsers;
        }

        @Override
        protected void onPostExecute(ListResponse<TopUser> topUsers) {
            super.onPostExecute(topUsers);

            ArrayList<TopUser> users = topUsers != null ? topUsers.results : null;

            // The header title comes from the response metadata and is left unchanged when that is
            // missing.
            if(topUsers != null && topUsers.meta != null)
                if(headerLabel != null)
                    headerLabel.setText(topUsers.meta.title);

            // A null or empty result sets an empty list, so earlier entries are cleared rather
            // than kept.
            if(topUsersAdapter != null){
                if(users != null && !users.isEmpty()) {
                    topUsersAdapter.setUsers(users);
                } else {
                    topUsersAdapter.setUsers(new ArrayList<TopUser>());
                }

                // The whole list is redrawn, with no per-item change events.
                topUsersAdapter.notifyDataSetChanged();
            }
        }
    }
}
