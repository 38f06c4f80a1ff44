/*
 * Shows one user's profile. On every resume it fetches the profile on a background task, and if
 * the fragment is still visible, showProfile fills the counts, follower buttons and title, then
 * starts a cover task and, for public accounts, a media list task. The cover task downloads the
 * profile picture, publishes it as the avatar, blurs a copy and saves it as a JPEG in the cache
 * directory under the username, so a later showProfile can show that cover before any download.
 * The view fields are shared with the tasks, and onDestroyView cancels unfinished tasks and nulls
 * those fields, which is why the task callbacks check for cancellation, visibility or null views
 * first.
 */
package com.taltato.likemeter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltato.likemeter.adapter.MediaClickListener;
import com.taltato.likemeter.adapter.MediaGridAdapter;
import com.taltato.likemeter.api.ApiFactory;
import com.taltato.likemeter.api.model.ListResponse;
import com.taltato.likemeter.api.model.MediaInfo;
import com.taltato.likemeter.api.model.UserInfo;
import com.taltato.likemeter.api.model.UserProfileResponse;
import com.taltato.likemeter.layout.GridSpacingItemDecoration;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.FastBlur;
import com.taltato.likemeter.utils.ImageLoaderHelper;
import com.taltato.likemeter.utils.TypefaceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the MediaClickListener for its own grid adapter, which is handed this fragment in
 * onViewCreated.
 */
public class ProfileFragment extends Fragment implements MediaClickListener {
    /**
     * The username is stored under the "username" key, which every loader reads with "likemeter"
     * as the default.
     */
    public  static  ProfileFragment  newInstance(final String username) {
        final ProfileFragment profile = new ProfileFragment();
        final Bundle params = new Bundle();
        params.putString("username", username);
        // The arguments bundle is kept by the framework and restored when the fragment is
        // recreated, unlike constructor parameters.
        profile.setArguments(params);
        return profile;
    }

    /**
     * Fetches the profile on a background thread and hands it to showProfile on the main thread.
     */
    protected class UserProfileLoadingTask extends AsyncTask<Void, Void, UserInfo> {

        private String username;

        UserProfileLoadingTask(String username) {
            this.username = username;
        }

        @Override
        protected UserInfo doInBackground(Void... params) {
            return fetchProfile(params);
        }

        @Override
        protected void onPostExecute(UserInfo aUserInfo) {
            applyProfile(aUserInfo);
        }

        /**
         * Runs on the main thread. If the task was cancelled or the fragment is not visible,
         * userInfo and the views are left untouched.
         */
        private void applyProfile(UserInfo aUserInfo) {
            super.onPostExecute(aUserInfo);

            if (isCancelled()) {
                return;
            }

            if (isVisible()) {
                userInfo = aUserInfo;
                showProfile();
            }
        }

        /**
         * Blocks on a synchronous call. An IOException is printed and yields null, which
         * showProfile logs as a warning before returning.
         */
        private UserInfo  fetchProfile(Void... params) {
            try {
                UserProfileResponse resp = ApiFactory.getApiService()
                        .getUserProfile(username).execute().body();
                // A non-2xx response gives a null body, and then no profile.
                return resp != null ? resp.data : null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Fetches the user's media list in the background and puts it into the grid adapter.
     */
    protected class MediaListLoadingTask extends AsyncTask<Void, Void, List<MediaInfo>> {

        private String username;

        MediaListLoadingTask(String username) {
            this.username = username;
        }

        @Override
        protected List<MediaInfo> doInBackground(Void... params) {
            return fetchMediaList(params);
        }

        @Override
        protected void onPostExecute(List<MediaInfo> result) {
            showMediaList(result);
        }

        private void showMediaList(List<MediaInfo> aResult) {
            super.onPostExecute(aResult);

            if (isCancelled()) {
                return;
            }

            if (isVisible()) {
                // A null result and an empty one both clear the grid and show the empty label, so
                // a failed fetch looks the same as an account with no posts.
                if (aResult != null && ! aResult.isEmpty()) {
                    emptyLabel.setVisibility(View.GONE);
                    mediaAdapter.setItems(aResult);
                } else {
                    emptyLabel.setVisibility(View.VISIBLE);
                    mediaAdapter.setItems(new ArrayList<MediaInfo>());
                }
                mediaAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Returns null on an IOException or when the response has no body.
         */
        private List<MediaInfo> fetchMediaList(Void... params) {
            List<MediaInfo> media = null;
            try {
                ListResponse<MediaInfo> resp = ApiFactory.getApiService()
                        .getUserMediaList(username).execute().body();
                media = resp != null ? resp.results : null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return media;
        }
    }

    /**
     * The username and URL come through the constructor, not through execute's parameters, which
     * go unused.
     */
    protected class CoverLoadingTask extends AsyncTask<String, Bitmap, Void> {
        private String pictureUrl;
        private String username;
        private File tempFile;

        CoverLoadingTask(String username, String url) {
            this.username = username;
            this.pictureUrl = url;

            try {
                // showProfile finds the saved cover under the same name on the next display.
                tempFile = coverCacheFile(username);
            } catch (Exception e) {
                tempFile = null;
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return cacheBlurredCover(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyCoverResult(result);
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            showPreview(values);
        }

        /**
         * Runs on the main thread after publishProgress. profilePicture is null once the view has
         * been destroyed.
         */
        private void showPreview(Bitmap... aValues) {
            super.onProgressUpdate(aValues);

            if (isCancelled()) {
                return;
            }

            if (aValues[0] != null && profilePicture != null) {
                profilePicture.setImageBitmap(aValues[0]);
            }
        }

        private void applyCoverResult(Void aResult) {
            super.onPostExecute(aResult);

            if (isCancelled()) {
                return;
            }

            // The file is missing if loading or saving failed, and coverImage is null once the
            // view is destroyed. A cancelled task returns early, so coverTask is only cleared on
            // normal completion.
            if (tempFile.exists() && coverImage != null) {
                ImageLoaderHelper.displayImage(coverImage, "file://" + tempFile.getAbsolutePath(), R.mipmap.placeholder_background);
            }
            coverTask = null;
        }

        /**
         * Returns null in every case; its useful result is the file written to tempFile.
         */
        private Void  cacheBlurredCover(String... params) {
            if (pictureUrl == null) {
                return null;
            }

            // loadImageSync blocks this background thread until the picture has loaded or failed.
            Bitmap picture = ImageLoader.getInstance().loadImageSync(pictureUrl);

            if (picture == null) {
                Log.d("Cover loading task", "Got null image loaded");
                return null;
            }
            // The unblurred picture is shown as the avatar right away
            publishProgress(picture);

            // Works on a mutable ARGB_8888 copy, passed with the arguments 12 and true, so the
            // bitmap already published as the avatar is a separate object.
            Bitmap blurredPicture = FastBlur.fastBlur(picture.copy(Bitmap.Config.ARGB_8888, true), 12, true);

            try {
                FileOutputStream fos = new FileOutputStream(tempFile);
                // Quality 100 keeps the largest JPEG; the stream is written in full and closed
                // before onPostExecute reads the file by its path.
                blurredPicture.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception ex) {
                // A failed write is only logged as a warning and is not rethrown.
                AnalyticsHelper.logWarning(String.format("%s: %s", "Save blurred cover", ex.getMessage()));
            }

            return null;
        }
    }

    /**
     * References to the running tasks, kept so that onDestroyView can cancel them.
     */
    private UserProfileLoadingTask profileTask;
    private MediaListLoadingTask mediaTask;
    private CoverLoadingTask     coverTask;
    /**
     * The latest profile, set only by UserProfileLoadingTask while the fragment is visible.
     */
    private UserInfo             userInfo;

    /**
     * Formats counts with the default locale's grouping; for example, 12345 becomes 12,345 in an
     * English locale.
     */
    private NumberFormat   numberFormat;
    private ImageView      coverImage;
    private ImageView      profilePicture;
    private TextView       usernameLabel;
    private TextView       likesCountLabel;
    private TextView       postsCountLabel;
    private TextView       emptyLabel;
    private Button         followersButton;
    private Button         followingButton;
    private RecyclerView   postsView;
    private MediaGridAdapter mediaAdapter;

    /**
     * Fragments need a public no-argument constructor, so the username is passed through
     * newInstance's arguments instead.
     */
    public ProfileFragment() {
        numberFormat = NumberFormat.getInstance();
    }

    /**
     * Must run on the main thread after onViewCreated, because it writes to the view fields and
     * reads the fragment arguments.
     */
    private void showProfile() {
        if (userInfo == null) {
            AnalyticsHelper.logWarning("Got null user profile object from ProfileFragment.UserProfileLoadingTask");
            return;
        }

        // Prefers the name returned by the API and falls back to the argument, so the label and
        // the cache file name follow the server's value.
        String username = (userInfo.username != null) ? userInfo.username :
                getArguments().getString("username", "likemeter");

        // getActivity() returns null once the fragment is detached. The NullPointerException is
        // caught so that the rest of the profile still renders.
        try {
            usernameLabel.setText(String.format("@%s", username));
            String title = (userInfo.full_name != null) ? userInfo.full_name : getString(R.string.title_activity_profile);
            getActivity().setTitle(title);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Private accounts show dashes in place of counts, and userInfo.counts is read only for
        // public accounts.
        if (userInfo.is_private) {
            postsCountLabel.setText("^ --");
            likesCountLabel.setText("* --");
        } else {
            postsCountLabel.setText(String.format("^ %s", numberFormat.format(userInfo.counts.media)));
            likesCountLabel.setText(String.format("* %s", numberFormat.format(userInfo.total_likes)));
        }

        // Colors as #RRGGBB, alpha stripped, for the HTML labels
        String labelClr = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.gray_light)));
        String numClr   = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.gray_dark)));
        // Builds a two-line button label with the number above the caption, for example 1,234 in
        // the dark color over the followers text in the light one. Html.fromHtml turns it into
        // styled text.
        String lbl      = String.format(
                "<font color=\"%s\">%s</font><br><font color=\"%s\">%s</font>",
                numClr, (userInfo.is_private) ? "--" : numberFormat.format(userInfo.counts.followed_by),
                labelClr, getString(R.string.followers));
        followersButton.setText(Html.fromHtml(lbl));

        lbl = String.format(
                "<font color=\"%s\">%s</font><br><font color=\"%s\">%s</font>",
                numClr, (userInfo.is_private) ? "--" : numberFormat.format(userInfo.counts.follows),
                labelClr, getString(R.string.following));
        followingButton.setText(Html.fromHtml(lbl));

        File tempFile;

        try {
            // coverCacheFile needs an attached context. Any exception is printed, and the cached
            // cover is then simply not shown.
            tempFile = coverCacheFile(username);
            if (tempFile.exists()) {
                // The blurred cover that an earlier cover task saved is shown right away.
                ImageLoaderHelper.displayImage(coverImage, "file://" + tempFile.getAbsolutePath(), R.mipmap.placeholder_background);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each display starts a new cover task in the field. Without a picture URL, placeholders
        // fill both the avatar and the cover.
        if (userInfo.profile_picture != null) {
            coverTask = new CoverLoadingTask(username, userInfo.profile_picture);
            coverTask.execute();
        } else {
            profilePicture.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.avatar_placeholder));
            coverImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.placeholder_background));
        }

        // The media list is requested only after the profile arrives, and only for public
        // accounts.
        if (! userInfo.is_private) {
            loadMediaList();
        } else {
            emptyLabel.setVisibility(View.VISIBLE);
            emptyLabel.setText(R.string.account_is_private);
        }
    }

    /**
     * The blurred cover's cache file, named from the username, encoded so it stays in the cache
     * folder.
     */
    private File coverCacheFile(String username) {
        // Uri.encode escapes characters such as '/', so "a/b" becomes "a%2Fb.jpg" instead of a
        // path into a subfolder.
        return new File(getContext().getCacheDir(), Uri.encode(username) + ".jpg");
    }

    private void loadProfile() {
        // Reads the username from the arguments bundle, defaulting to likemeter when none was set.
        profileTask = new UserProfileLoadingTask(getArguments().getString("username", "likemeter"));
        profileTask.execute();
    }

    private void loadMediaList() {
        mediaTask = new MediaListLoadingTask(getArguments().getString("username", "likemeter"));
        mediaTask.execute();
    }

    @Override
    public void  onMediaSelected(MediaInfo info) {
    }

    @Override
    public View   onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Binds every view field except emptyLabel, which onViewCreated looks up.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.profile_scrollview);
        scrollView.setSmoothScrollingEnabled(true);

        postsView       = (RecyclerView) view.findViewById(R.id.user_posts_view);
        // Nested scrolling is turned off so the grid moves with the outer NestedScrollView instead
        // of scrolling on its own.
        postsView.setNestedScrollingEnabled(false);

        coverImage      = (ImageView) view.findViewById(R.id.profile_image_cover);
        profilePicture  = (ImageView) view.findViewById(R.id.profile_picture);
        usernameLabel   = (TextView)  view.findViewById(R.id.lbl_username);
        likesCountLabel = (TextView)  view.findViewById(R.id.lbl_likes_count);
        postsCountLabel = (TextView)  view.findViewById(R.id.lbl_posts_count);
        followersButton = (Button)    view.findViewById(R.id.btn_followers);
        followingButton = (Button)    view.findViewById(R.id.btn_following);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unfinished tasks are cancelled with interruption, and their main-thread callbacks then
        // return early on isCancelled. Finished tasks are only dropped.
        if (profileTask != null) {
            if (profileTask.getStatus() != AsyncTask.Status.FINISHED) {
                profileTask.cancel(true);
            }
            profileTask = null;
        }

        if (coverTask != null) {
            if (coverTask.getStatus() != AsyncTask.Status.FINISHED) {
                coverTask.cancel(true);
            }
            coverTask = null;
        }

        if (mediaTask != null) {
            if (mediaTask.getStatus() != AsyncTask.Status.FINISHED) {
                mediaTask.cancel(true);
            }
            mediaTask = null;
        }

        // Releases the views so the fragment holds no references to the destroyed hierarchy. The
        // cover task's callbacks check coverImage and profilePicture for null after this point.
        followingButton = null;
        followersButton = null;
        postsCountLabel = null;
        likesCountLabel = null;
        usernameLabel   = null;
        profilePicture  = null;
        coverImage      = null;
        emptyLabel      = null;
        postsView       = null;
        mediaAdapter    = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the profile on every resume, so returning to the screen refreshes the counts and
        // the cover.
        loadProfile();
        AnalyticsHelper.setScreen("Profile Screen", getActivity(), getClass().getSimpleName());
    }

    @Override
    public void  onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);


        // Runs after onCreateView, so postsView is already bound here.
        emptyLabel = (TextView) view.findViewById(R.id.media_list_empty);
        mediaAdapter = new MediaGridAdapter(this);
        postsView.setAdapter(mediaAdapter);

        // Three columns, matching the column count given to the spacing decoration below.
        GridLayoutManager layout = new GridLayoutManager(getActivity(), 3);
        postsView.setLayoutManager(layout);
        postsView.setItemAnimator(new DefaultItemAnimator());

        // list_padding is already converted to pixels by getDimension.
        float spacing = getResources().getDimension(R.dimen.list_padding);
        postsView.addItemDecoration(new GridSpacingItemDecoration(Math.round(spacing), 3));


        // Stays hidden until a media result or a private account makes it visible.
        emptyLabel.setVisibility(View.GONE);

        // Applies the icon typeface to the two labels whose text starts with the '^' and '*'
        // prefixes.
        TypefaceHelper.applyIconFont(likesCountLabel);
        TypefaceHelper.applyIconFont(postsCountLabel);
    }
}
