/*
 * Base for app tests that talk to servers. Before each test it starts a `BackendServer` and a
 * `PhotoServer` and publishes their URLs as system properties, and after each test it stops both.
 * `startPhotos` can swap the served account in mid-test; `CalculateAndResultsTest` does so before
 * signing in. The helpers drive the app as a user would. `startMain` builds MainActivity through
 * setup, `termsRequest` picks out the terms screen request, `signIn` follows the sign-in redirect
 * back into the activity, and `waitFor` idles through `Loopback` until a condition holds.
 */
package com.taltato.likemeter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bravotra.sdk.Loopback;
import com.taltato.likemeter.api.ApiFactory;
import com.taltato.likemeter.api.ApiService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import standin.BackendServer;
import standin.PhotoServer;

import static org.robolectric.Shadows.shadowOf;

/** The app against its two stand-in servers, with the sample account. */
public abstract class AppTestBase {
    protected BackendServer backend;
    protected PhotoServer photos;

    @Before
    public void startServers() throws Exception {
        backend = new BackendServer(0);
        backend.start();
        System.setProperty("likemeter.api.url", backend.url());
        startPhotos(Path.of("stubs/sample-account.json"));
    }

    /** Serves the given account in place of the one served until now. */
    protected void startPhotos(Path account) throws Exception {
        // On the first call from `startServers`, `photos` is still null. Later calls stop the
        // running server first, so one `PhotoServer` is left running and one is stopped in
        // `stopServers`.
        if (photos != null) photos.stop();
        photos = new PhotoServer(0, account);
        photos.start();
        System.setProperty("likemeter.photo.url", photos.url());
        // The sign-in URL is derived from the photo URL. For example, a URL ending ".../v1/"
        // becomes ".../oauth/authorize/", so sign-in is served by the same `PhotoServer`.
        System.setProperty("likemeter.auth.url", photos.url().replace("v1/", "oauth/authorize/"));
    }

    @After
    public void stopServers() {
        backend.stop();
        photos.stop();
    }

    protected ApiService api() {
        return ApiFactory.getApiService();
    }

    protected static void acceptTerms() {
        ULMApplication.getAppState().setTermsAccepted(true);
    }

    /** The terms screen that MainActivity asked for, or null. */
    protected static ShadowActivity.IntentForResult termsRequest(Activity main) {
        // Each `getNextStartedActivityForResult` call removes one entry. The loop therefore
        // consumes non-terms requests on its way and returns null once the queue is empty. The
        // null check on `getComponent` skips implicit intents, which name no class.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(TermsActivity.class.getName())) return started;
        }
        return null;
    }

    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Signs in as a user would: opens the sign-in page, follows its redirect back into the app. */
    protected static void signIn(ActivityController<MainActivity> main) throws Exception {
        // `login` starts an activity whose data URL is the sign-in page; it is fetched here
        // directly instead of in a browser.
        main.get().login();
        Intent page = shadowOf(main.get()).getNextStartedActivity();
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed, so the `Location` header, the app's return URL, can be read
        // instead of fetched. `getHeaderField` is what makes the request.
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        // Delivers the redirect to the running MainActivity as a VIEW intent, the way a browser
        // would hand the app its return URL.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        Loopback.idleUntil(condition);
    }
}
