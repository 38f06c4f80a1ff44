/*
 * Renders one results tab as a shareable image: either a 3x3 grid of top posts or a 4x2 grid of
 * top users, drawn onto an off-screen bitmap by a background AsyncTask and then shown in the
 * fragment. newInstance stores the kind in the arguments, onCreate reads it back, and onResume
 * starts PostsTask or UsersTask until a render has been shown (the loaded flag), while onPause
 * cancels one that has not finished. Each task reads stats and items from the app database, loads
 * images synchronously, draws header, grid and footer, and writes a JPEG into the results
 * directory. Back on the UI thread it swaps the progress view for the result and hands a copy of
 * the bitmap to the hosting activity when that activity's current tab matches this fragment's
 * kind. The two share buttons send resultBitmap through the activity's share intent.
 */
package com.taltato.likemeter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.DateHelper;
import com.taltato.likemeter.utils.FastBlur;
import com.taltato.likemeter.utils.FloatRect;
import com.taltato.likemeter.utils.IntPoint;
import com.taltato.likemeter.utils.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsFragment extends Fragment {
    private Button shareButton;
    private Button instagramButton;
    private ImageView resultImage;
    /**
     * The render task in flight; replaced on each onResume that finds loaded false and cleared in
     * onPause, so only one task is tracked at a time.
     */
    private AsyncTask<Context, Integer, String> loadTask;
    /**
     * Written on the background thread by whichever task runs and read on the UI thread after
     * onPostExecute; the activity only receives copies made with Bitmap.copy, so its bitmap is
     * separate from this one.
     */
    private Bitmap resultBitmap;
    /**
     * Set only in the show methods after a render; once true, onResume starts no new task and
     * onPause leaves nothing to cancel.
     */
    private boolean loaded = false;
    private StatsPeriod stats;
    /**
     * Filled by UsersTask; its size sizes the avatar array and bounds the grid loop.
     */
    private List<User> topUsers = new ArrayList<User>();
    /**
     * Either the blurred top-post image or the placeholder resource; only UsersTask draws it.
     */
    private Bitmap backgroundBitmap;
    /**
     * Default until onCreate replaces it with the value stored by newInstance.
     */
    private ULMActivity.ResultsKind resultType = ULMActivity.ResultsKind.ResultsPosts;
    private ViewGroup progressContainer;
    private ViewGroup resultsContainer;

    public ResultsFragment() {
    }

    /**
     * The "resultType" key written here must match the one onCreate reads, since the argument
     * bundle is what survives fragment re-creation.
     */
    public static ResultsFragment newInstance(ULMActivity.ResultsKind type) {
        ResultsFragment fragment = new ResultsFragment();
        Bundle args = new Bundle();
        args.putInt("resultType", type.toInt());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Goes through the application context, so it works regardless of whether the fragment is
     * attached; getPackageInfo throws NameNotFoundException for a missing package, which maps to
     * false.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            PackageInfo info = ULMApplication.getAppContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is absent, 1 is passed to fromInt and that enum method decides the
        // kind.
        resultType = ULMActivity.ResultsKind.fromInt(getArguments().getInt("resultType", 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, container, false);
        resultImage = view.findViewById(R.id.result_image_view);
        instagramButton = view.findViewById(R.id.button_share_instagram);
        // Targeted share: logs the event, builds the intent from the current result bitmap and
        // routes it to one specific app package.
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logShare("Instagram");
                Intent share = ((ULMActivity)getActivity()).createShareIntent(resultBitmap);
                // When the activity falls back to a text/plain intent, no package is set, so any
                // app that handles text can receive it.
                if (!share.getType().equalsIgnoreCase("text/plain")) {
                    share.setPackage("com.instagram.android");
                }
                startActivity(share);
            }
        });
        shareButton = view.findViewById(R.id.button_share);
        // Generic share: the same intent without a package restriction, so the system picks the
        // receiving app.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logShare("Choose");
                Intent share = ((ULMActivity)getActivity()).createShareIntent(resultBitmap);
                startActivity(share);
            }
        });
        progressContainer = view.findViewById(R.id.progress_container);
        // The progress view stays visible and the results view invisible until a task's show
        // method swaps them.
        progressContainer.setVisibility(View.VISIBLE);
        resultsContainer = view.findViewById(R.id.results_container);
        resultsContainer.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references to the rendered bitmaps and lists so they can be collected once the
        // fragment is gone.
        topUsers = null;
        backgroundBitmap = null;
        resultBitmap = null;
        stats = null;
    }

    @Override
    public void onDestroyView() {
        // Releases view references that belong to the destroyed view hierarchy.
        super.onDestroyView();
        shareButton = null;
        resultImage = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(false) does not interrupt the running render; a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so loaded stays false and the next onResume
        // renders again from scratch.
        if (!loaded && loadTask != null)
            loadTask.cancel(false);
        loadTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            // The tab kind picks the renderer; every kind other than ResultsPosts gets the user
            // grid.
            if (resultType == ULMActivity.ResultsKind.ResultsPosts)
                loadTask = new PostsTask();
            else
                loadTask = new UsersTask();
            loadTask.execute(getActivity());
        }
        // Reported on every resume, including those that find a finished render.
        AnalyticsHelper.setScreen("Results Screen", getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Exactly one of the two share buttons stays visible: the targeted one when its app is
        // installed, otherwise the generic one.
        if (!isAppInstalled("com.instagram.android")) {
            instagramButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible is false until the fragment is added and shown, and resultBitmap is null until
        // a render finishes; this covers the tab becoming current after rendering, while the show
        // methods cover rendering finishing while the tab is current.
        if (isVisible() && isVisibleToUser && resultBitmap != null) {
            ((ResultsActivity)getActivity()).setShareBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
        }
    }

    /**
     * Draws a 640x640 card with the total likes, a period subtitle, up to eight users in a
     * two-column grid over a blurred background, and a footer with the signed-in username.
     */
    protected class UsersTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... sender) {
            return renderUsers(sender);
        }

        protected String renderUsers(Context... sender) {
            // A null filter is passed to findStatsPeriod; without a stored period, zero totals
            // with period ALL are used, so the header shows 0 and the default subtitle.
            stats = ULMApplication.getDatabase().findStatsPeriod(null);
            if (stats == null) {
                stats = new StatsPeriod(0L, new Date(), 0L, 0L, Settings.Period.ALL);
            }
            Post post = ULMApplication.getDatabase().getTopPost();
            if (post != null && post.getNormResUrl() != null) {
                try {
                    // The top post's image becomes the background; a load failure leaves
                    // backgroundBitmap unchanged so the placeholder branch below takes over.
                    backgroundBitmap = ImageLoader.getInstance().loadImageSync(post.getNormResUrl());
                } catch (Exception e) {
                    // the placeholder below is used instead
                }
            }
            // getResources and getActivity need an attached fragment, so the task stops here if it
            // was detached during the database and network work.
            if (!isAdded()) return null;

            if (backgroundBitmap == null) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_background);
            } else {
                // Blurred with radius 20 on a mutable ARGB_8888 copy, leaving the loader's bitmap
                // untouched.
                backgroundBitmap = FastBlur.fastBlur(backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true), 20, true);
            }

            // Eight users fill the 4 rows by 2 columns drawn below.
            topUsers = ULMApplication.getDatabase().getTopUsers(8l);

            // Index-aligned with topUsers; a failed load leaves a null entry and that cell shows
            // only its dark mask.
            Bitmap images[] = new Bitmap[topUsers.size()];

            int index = 0;
            for (User user : topUsers) {
                try {
                    if (user.getImageUrl() != null) {
                        images[index] = ImageLoader.getInstance().loadImageSync(user.getImageUrl());
                    } else {
                        images[index] = BitmapFactory.decodeResource(getResources(), R.mipmap.avatar_placeholder);
                    }
                } catch (Exception e) {
                    images[index] = null;
                }
                index++;
            }

            int height = 640;
            resultBitmap = Bitmap.createBitmap(640, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawColor(getResources().getColor(R.color.gray_black));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            if (backgroundBitmap != null) {
                // createScaledBitmap stretches to exactly 640x640 without keeping aspect ratio;
                // the scaled copy is recycled right after drawing since nothing else holds it.
                Bitmap scaled = Bitmap.createScaledBitmap(backgroundBitmap, resultBitmap.getWidth(), resultBitmap.getHeight(), true);
                canvas.drawBitmap(scaled, 0, 0, paint);
                scaled.recycle();
            }
            // A full-canvas colorMask fill dims the background so the white text stays readable.
            canvas.drawColor(getResources().getColor(R.color.colorMask));

            int white = getResources().getColor(R.color.white);
            int text_color = getResources().getColor(R.color.colorAccent);
            Paint textPaint1 = new Paint();
            textPaint1.setColor(white);
            textPaint1.setAlpha(255);
            textPaint1.setTextSize(86);
            textPaint1.setAntiAlias(true);
            textPaint1.setStrokeCap(Paint.Cap.ROUND);
            textPaint1.setStrokeWidth(2);
            // The icon typeface draws the "*" glyph here and in the per-user like counts.
            textPaint1.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/icons.ttf"));
            textPaint1.setShadowLayer(2, 0, 0, getResources().getColor(R.color.gray_black));
            Paint textPaint2 = new Paint();
            textPaint2.setColor(white);
            textPaint2.setAlpha(255);
            textPaint2.setTextSize(48);
            textPaint2.setAntiAlias(true);
            textPaint2.setStrokeCap(Paint.Cap.ROUND);
            textPaint2.setStrokeWidth(2);
            textPaint2.setShadowLayer(2, 0, 0, getResources().getColor(R.color.gray_black));

            // Copying textPaint1 keeps the icon typeface and size 86; only colour, shadow and
            // style change.
            Paint iconsPaint = new Paint(textPaint1);
            iconsPaint.setColor(text_color);
            iconsPaint.setShadowLayer(2, 0, 0, white);
            iconsPaint.setStyle(Paint.Style.FILL);
            FloatRect likeIconRect = new FloatRect(27, 21, 86, 86);
            FloatRect likeRect = new FloatRect(124, 23, 594, 50);

            // The glyph is drawn twice, filled in the accent colour and then stroked in white,
            // giving an outlined icon with its baseline at 21 + 86 = 107.
            canvas.drawText("*", likeIconRect.left, likeIconRect.top + likeIconRect.height, iconsPaint);
            iconsPaint.setColor(white);
            iconsPaint.setStyle(Paint.Style.STROKE);
            canvas.drawText("*", likeIconRect.left, likeIconRect.top + likeIconRect.height, iconsPaint);

            // %,d uses the default locale's grouping, e.g. 12345 becomes "12,345" in an English
            // locale.
            String totalLike = String.format("%,d %s", stats.getTotalLikes(), getString(R.string.total));
            canvas.drawText(totalLike, likeRect.left, likeRect.top + likeRect.height, textPaint2);

            String subtitle = getString(R.string.subtitle);
            // Any period not listed here keeps the default subtitle string.
            switch (stats.getPeriodType()) {
                case LAST_WEEK:
                    subtitle = String.format("%s %s", getString(R.string.total_for), getString(R.string.total_last_week));
                    break;
                case THIS_MONTH:
                    subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.getCurrentMonthYear());
                    break;
                case LAST_MONTH:
                    subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.getLastMonthYear());
                    break;
                case THIS_YEAR:
                    subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.getCurrentYear());
                    break;
                case LAST_YEAR:
                    subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.getLastYear());
                    break;
            }
            // The subtitle line moves down by height plus 5.5: top 23 + 50 + 5.5 = 78.5, baseline
            // 78.5 + 32 = 110.5.
            likeRect.offset(0, likeRect.height + 5.5f);
            textPaint2.setTextSize(32);
            canvas.drawText(subtitle, likeRect.left, likeRect.top + 32, textPaint2);

            int margin = 23;
            // Two columns with three margins: (640 - 69) / 2 = 285 by integer division, each cell
            // 76 tall.
            IntPoint postSize = new IntPoint((640 - 3*margin)/2, 76);

            index = 0;

            Paint maskPaint = new Paint();
            maskPaint.setColor(getResources().getColor(R.color.gray_black));
            // Alpha 153 of 255 gives a 60% opaque dark panel.
            maskPaint.setAlpha(153);

            textPaint1.setTextSize(28);
            textPaint2.setTextSize(20);

            // Cell x is 23 + i * 308, giving 23 or 331; y is 164 + j * 99, giving 164, 263, 362
            // and 461, so the last row ends at 537, above the footer band at 592.
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 2; i++, index++) {
                    // break leaves the inner loop without running index++, so every later row
                    // breaks at once and fewer than eight users leave trailing cells empty.
                    if (index >= topUsers.size())
                        break;
                    FloatRect postRect = new FloatRect(margin + i * (postSize.x + margin), margin + 141 + j*(postSize.y + margin), postSize.x, postSize.y);
                    canvas.drawRect(postRect.toRectF(), maskPaint);
                    Bitmap btmp = images[index];
                    if (btmp != null) {
                        // Narrowing the rect to its height gives a 76x76 square at the left of the
                        // cell, and the whole source image is scaled into it.
                        postRect.width = postRect.height;
                        Rect src = new Rect(0, 0, btmp.getWidth(), btmp.getHeight());
                        canvas.drawBitmap(btmp, src, postRect.toRect(), paint);
                    }
                    User user = topUsers.get(index);
                    // The name starts right of the avatar square at cell left + 76 + 11, e.g. 110
                    // in the left column; its baseline is 17 below nameRect.top, 188.5 in the
                    // first row.
                    FloatRect nameRect = new FloatRect(postRect.left + postRect.height + 11, postRect.top + 5.5f + 2, postRect.width - postRect.height - 8.25f, postRect.height/3 - 11f/3);
                    String name = user.getUsername();
                    canvas.drawText(name, nameRect.left, nameRect.top + 20 - 3, textPaint2);
                    // The like count sits 29.5 below the name's top, with its baseline 24 further
                    // down, 225 in the first row.
                    FloatRect likeCountRect = new FloatRect(nameRect.left, nameRect.top + 27.5f + 2, nameRect.width, postRect.height/3 * 2 - 5.5f);
                    String likeCount = String.format("* %d", user.getLikesCount());
                    canvas.drawText(likeCount, likeCountRect.left, likeCountRect.top + 28 - 4, textPaint1);
                }
            }

            // A dark footer band from y 592 to 640; after the 14 offset the text starts at x 37
            // with baseline 592 + 14 + 16 = 622.
            FloatRect spRect = new FloatRect(23, 592, 594, 48);
            canvas.drawRect(spRect.toRectF(), maskPaint);
            spRect.offset(14, 14);
            // special_for is a format string that receives the signed-in client's username.
            String sp = String.format(getString(R.string.special_for), UserSession.getClient().getUsername());
            canvas.drawText(sp, spRect.left, spRect.top + 20 - 4, textPaint2);

            FileOutputStream out = null;
            try {
                // The fixed file name means each render overwrites the previous one; a write
                // failure is only logged and the bitmap is still shown.
                File file = new File(ULMApplication.getResultsDirectory(), "likemeter_results_users.jpg");
                out = new FileOutputStream(file);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String sender) {
            super.onPostExecute(sender);
            showUsersResult(sender);
        }

        /**
         * Runs on the UI thread: marks the render done, shows it, refreshes the options menu and,
         * when this tab is current, hands the activity its own mutable copy.
         */
        protected void showUsersResult(String sender) {
            loaded = true;
            resultImage.setImageBitmap(resultBitmap);
            getActivity().invalidateOptionsMenu();
            if (((ResultsActivity)getActivity()).getCurrentTab() == resultType)
                ((ResultsActivity)getActivity()).setShareBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
            if (resultsContainer != null) {
                resultsContainer.setVisibility(View.VISIBLE);
            }
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws a 640x774 card with the total likes and subtitle, a 3x3 grid of top post images with
     * like badges, and a footer with the signed-in username.
     */
    protected class PostsTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... sender) {
            return renderPosts(sender);
        }

        protected String renderPosts(Context... sender) {
            stats = ULMApplication.getDatabase().findStatsPeriod(null);
            if (stats == null) {
                stats = new StatsPeriod(0L, new Date(), 0L, 0L, Settings.Period.ALL);
            }
            // Up to nine top posts, queried with the stats period's date.
            List<Post> posts = ULMApplication.getDatabase().getTopPosts(9l, stats.getDate());

            // Always nine entries: positions beyond the returned posts, posts without an image URL
            // and failed loads all get the post placeholder.
            Bitmap images[] = new Bitmap[9];

            // Stops before any resource access when the fragment was detached during the database
            // work.
            if (!isAdded()) return null;

            for (int i = 0; i < 9; i++) {
                try {
                    if (i < posts.size()) {
                        Post post = posts.get(i);
                        if (post.getNormResUrl() != null) {
                            images[i] = ImageLoader.getInstance().loadImageSync(post.getNormResUrl());
                        } else {
                            images[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
                        }
                    } else {
                        images[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
                    }
                } catch (Exception e) {
                    images[i] = BitmapFactory.decodeResource(getResources(), R.mipmap.placeholder_post);
                }
            }

            // 640 * 1.21 = 774.4, truncated to 774 px, leaving room for the 86 px header above the
            // grid and the footer below it.
            int height = (int) (640 * 1.21f);
            resultBitmap = Bitmap.createBitmap(640, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawColor(getResources().getColor(R.color.white));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // 640 / 3 = 213 px cells; 3 * 213 = 639, so the last pixel column stays white.
            int postSize = 640 / 3;
            IntPoint postsPadding = new IntPoint(postSize, postSize);
            int index = 0;

            Paint maskPaint = new Paint();
            maskPaint.setColor(getResources().getColor(R.color.gray_black));
            maskPaint.setAlpha(153);

            int text_color = getResources().getColor(R.color.gray_black);
            int header_color = getResources().getColor(R.color.colorSecondary);
            int text_color2 = getResources().getColor(R.color.colorAccent);
            int text_color3 = getResources().getColor(R.color.white);
            int text_color4 = getResources().getColor(R.color.gray_black);

            // textPaint starts with the icon typeface; its size 74 and dark colour are replaced
            // below before anything is drawn.
            Paint textPaint = new Paint();
            textPaint.setColor(text_color);
            textPaint.setAlpha(255);
            textPaint.setTextSize(74);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/icons.ttf"));
            textPaint.setShadowLayer(2, 0, 0, getResources().getColor(R.color.gray_black));

            Paint textPaint2 = new Paint();
            textPaint2.setColor(text_color);
            textPaint2.setAlpha(255);
            textPaint2.setTextSize(36);
            textPaint2.setAntiAlias(true);

            textPaint.setTextSize(28);
            textPaint.setColor(text_color3);
            textPaint2.setTextSize(20);

            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 3; i++, index++) {
                    // Cells sit at x 0, 213, 426 and y 86, 299, 512, so the grid ends at 725, just
                    // above the footer text area.
                    FloatRect postRect = new FloatRect(i * postsPadding.x, 86 + j * postsPadding.y, postsPadding.x, postsPadding.y);
                    Bitmap btmp = images[index];
                    if (btmp != null) {
                        postRect.width = postRect.height;
                        Rect src = new Rect(0, 0, btmp.getWidth(), btmp.getHeight());
                        canvas.drawBitmap(btmp, src, postRect.toRect(), paint);
                    }
                    // Placeholder cells beyond the returned posts get no like badge.
                    if (index < posts.size()) {
                        Post post = posts.get(index);
                        // The badge baseline is cell top + height - 16, e.g. 86 + 213 - 16 = 283
                        // in the first row.
                        FloatRect likesRect = new FloatRect(postRect.left + 8, postRect.top + postRect.height - 28 - 8, postRect.width, 32);
                        String like = String.format("* %d", post.getLikesCount());
                        // A dark copy at size 30, shifted left and down by one pixel, is drawn
                        // first, then the white text at 28 on top as a drop shadow; the paint ends
                        // each cell back at white and 28.
                        textPaint.setColor(text_color4);
                        textPaint.setTextSize(30);
                        canvas.drawText(like, likesRect.left - 1, likesRect.top + 28 - 8 + 1, textPaint);
                        textPaint.setColor(text_color3);
                        textPaint.setTextSize(28);
                        canvas.drawText(like, likesRect.left, likesRect.top + 28 - 8, textPaint);
                    }
                }
            }

            // Copied after the grid loop, so it inherits the icon typeface; the large accent "*"
            // has its baseline at 70 - 4 = 66.
            Paint textPaint3 = new Paint(textPaint);
            textPaint3.setColor(text_color2);
            textPaint3.setTextSize(70);
            textPaint3.setShadowLayer(2, 0, 0, getResources().getColor(R.color.gray_black));
            textPaint3.setStyle(Paint.Style.FILL);
            FloatRect likeIconRect = new FloatRect(8, 0, 70, 70);
            FloatRect likeRect = new FloatRect(89, 0, 624, 38);

            canvas.drawText("*", likeIconRect.left, likeIconRect.top + likeIconRect.height - 4, textPaint3);

            textPaint2.setTextSize(36);
            String totalLike = String.format("%,d %s", stats.getTotalLikes(), getString(R.string.total));
            // The total's baseline is likeRect top 0 plus height 38.
            canvas.drawText(totalLike, likeRect.left, likeRect.top + likeRect.height, textPaint2);

            String subtitle = getString(R.string.subtitle_posts);
            switch (stats.getPeriodType()) {
                case LAST_WEEK:
                    subtitle = String.format("%s %s", getString(R.string.total_for), getString(R.string.total_last_week));
                    break;
                case THIS_MONTH:
                    subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.getCurrentMonthYear());
                    break;
                case LAST_MONTH:
                    subtitle = String.format("%s %s", getString(R.string.total_for), DateHelper.getLastMonthYear());
                    break;
                case THIS_YEAR:
                    subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.getCurrentYear());
                    break;
                case LAST_YEAR:
                    subtitle = String.format("%s %d", getString(R.string.total_for), DateHelper.getLastYear());
                    break;
            }
            // Subtitle top becomes 0 + 38 + 5.5 = 43.5, with its baseline at 43.5 + 26 = 69.5.
            likeRect.offset(0, likeRect.height + 5.5f);
            textPaint2.setTextSize(26);
            canvas.drawText(subtitle, likeRect.left, likeRect.top + 32 - 6, textPaint2);

            // No background band here; after the 14 offset the text baseline is 726 + 14 + 16 =
            // 756, inside the 774 px card.
            FloatRect spRect = new FloatRect(8, 726, 624, 48);
            spRect.offset(0, 14);
            String sp = String.format(getString(R.string.special_for), UserSession.getClient().getUsername());
            textPaint2.setTextSize(20);
            textPaint2.setColor(header_color);
            canvas.drawText(sp, spRect.left, spRect.top + 20 - 4, textPaint2);

            FileOutputStream out = null;
            try {
                // A separate file name from the user card, so both rendered images can exist side
                // by side.
                File file = new File(ULMApplication.getResultsDirectory(), "likemeter_results.jpg");
                out = new FileOutputStream(file);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String sender) {
            super.onPostExecute(sender);
            showPostsResult(sender);
        }

        /**
         * Same UI-thread hand-off as the user card: mark loaded, show the image, refresh the menu,
         * pass a copy to the activity when this tab is current, then swap the progress view for
         * the results.
         */
        protected void showPostsResult(String sender) {
            loaded = true;
            resultImage.setImageBitmap(resultBitmap);
            getActivity().invalidateOptionsMenu();
            if (((ResultsActivity)getActivity()).getCurrentTab() == resultType)
                ((ResultsActivity)getActivity()).setShareBitmap(resultBitmap.copy(resultBitmap.getConfig(), true));
            if (resultsContainer != null) {
                resultsContainer.setVisibility(View.VISIBLE);
            }
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
        }
    }
}
