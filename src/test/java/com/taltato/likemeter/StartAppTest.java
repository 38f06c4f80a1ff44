/*
 * Runs one full start of the app under Robolectric and saves a picture of the home screen. The
 * main activity starts first, and the test takes its request for the terms screen from it. The
 * terms activity is built from that same intent, and its accept button is clicked. Its result goes
 * back to the main activity before sign-in. The test then waits for the posts count to show six
 * and draws the whole window into an ARGB bitmap, which it writes out as PNG.
 */
package com.taltato.likemeter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the app starts as Android starts it, ULMApplication then the launcher
 * MainActivity, against the two stand-in servers with the sample account. The user accepts the terms
 * and signs in; the home screen is written to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void startShowsTheHomeScreen() throws Exception {
        ActivityController<MainActivity> main = startMain();
        Intent asked = termsRequest(main.get()).intent;
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, asked).setup().get();
        terms.findViewById(R.id.button_terms_accept).performClick();
        // Robolectric does not pass the result of a separately built activity back to its caller,
        // so it is handed on here. The same intent is used so that receiveResult can match it to
        // the request the main activity made.
        shadowOf(main.get()).receiveResult(asked, shadowOf(terms).getResultCode(), null);
        signIn(main);
        View home = main.get().findViewById(R.id.container);
        waitFor(() -> text(home, R.id.lbl_posts_count).equals("^ 6"));
        assertEquals("@sample.account", text(home, R.id.lbl_profile_username));

        View screen = main.get().getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the view the same bounds as the
        // bitmap. NATIVE graphics mode makes draw produce real pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("home screen: " + png.getAbsolutePath());
    }
}
