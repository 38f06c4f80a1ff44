/*
 * Base activity with helpers shared by the app's screens: building a share intent that carries the
 * configured text and, when possible, the results image; checking storage permission; drawing a
 * gradient behind transparent system bars; and reporting a denied permission for request code 0.
 * createShareIntent reads the application-wide Settings and PostStore from ULMApplication, so it
 * relies on ULMApplication.onCreate having run.
 */
package com.taltato.likemeter;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.taltato.likemeter.adapter.PostStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

public class ULMActivity extends AppCompatActivity {

    public enum ResultsKind {
        ResultsPosts(0),
        ResultsUsers(1);

        private int value;

        private ResultsKind(int value) {
            this.value = value;
        }

        /**
         * Indexes by declaration order, which matches value because the constants are declared 0
         * then 1; any other x throws ArrayIndexOutOfBoundsException.
         */
        public static ResultsKind fromInt(int x) {
            return values()[x];
        }

        public int toInt() {
            return value;
        }
    };

    /**
     * Builds an ACTION_SEND intent with the share text and, when an image is available, a
     * MediaStore content URI; passing null makes it load likemeter_results.jpg from the results
     * directory instead.
     */
    public Intent createShareIntent(Bitmap bitmap) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("image/*");

        Settings settings = ULMApplication.getAppState();
        String shareText = settings.getShareText();

        // When enabled, each user returned by getTopUsers(8L) is appended as a mention, e.g. "text"
        // with users a and b becomes "text @a @b".
        if (settings.enabled) {
            PostStore db = ULMApplication.getDatabase();
            List<User> reqUsers = db.getTopUsers(8L);
            if (reqUsers != null && reqUsers.size() > 0) {
                for (User u: reqUsers) {
                    shareText = shareText.concat(String.format(" @%s", u.getUsername()));
                }
            }
        }

        i.putExtra(Intent.EXTRA_TEXT, shareText);

        // Any failure while loading the file or writing to MediaStore drops the image and switches
        // the type to text/plain, so the intent still shares the text alone.
        try {
            if (bitmap == null) {
                File resFile = new File(ULMApplication.getResultsDirectory(), "likemeter_results.jpg");
                FileInputStream in = new FileInputStream(resFile);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }

            if (bitmap != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "title");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Inserts a new gallery entry and writes the bitmap into it as a JPEG at quality
                // 100, so the shared stream is a content URI rather than a file path.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream outstream = getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                outstream.close();
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } catch (Exception e) {
            i.setType("text/plain");
        }

        return i;
    }

    public boolean hasStoragePermission() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (hasStoragePermission == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setupSystemBars() {
        // Below Lollipop the window is left unchanged; from Lollipop on, the bars turn transparent
        // and the gradient set as window background shows through them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            Drawable gradient = getResources().getDrawable(R.drawable.gradient_background);

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            w.setNavigationBarColor(getResources().getColor(android.R.color.transparent));

            w.setBackgroundDrawable(gradient);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array means the request was cancelled, so it is reported as a
                // failure just like a denial; other request codes are ignored.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast toast = Toast.makeText(this, getString(R.string.err_perm_fail), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }
        }
    }
}
