/*
 * Application subclass that creates the process-wide services once in onCreate (the application
 * context, image loader, analytics, the PostStore database, a Random and the Settings) and exposes
 * them through static getters. Because the getters just return the static fields, they return null
 * if called before onCreate has run.
 */
package com.taltato.likemeter;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taltato.likemeter.adapter.PostStore;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.ImageLoaderHelper;

import java.io.File;
import java.util.Random;

public class ULMApplication extends Application {

    private static Random random;
    private static FirebaseAnalytics analytics;
    private static PostStore database;
    private static Settings appState;
    private static Context appContext;

    public static Context getAppContext() {
        return ULMApplication.appContext;
    }

    public static void setAppState(Settings state) {
        appState = state;
    }

    public static synchronized FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static PostStore getDatabase() {
        return database;
    }

    public static Settings getAppState() {
        return appState;
    }

    /**
     * The external directory when it exists or can be created; otherwise private app storage.
     */
    public static File getResultsDirectory() {
        // When the external folder neither exists nor can be made by mkdirs, getDir creates or
        // returns the private results directory instead; that fallback needs appContext, which
        // onCreate sets.
        File resDir = new File(Environment.getExternalStorageDirectory() + "/Likemeter/results");
        boolean isCreated = resDir.exists();
        if (!isCreated) {
            isCreated = resDir.mkdirs();
        }

        if (!isCreated) {
            ContextWrapper cw = new ContextWrapper(ULMApplication.getAppContext());
            resDir = cw.getDir("results", Context.MODE_PRIVATE);
        }
        return resDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first because the initializers below and any getAppContext caller depend on it.
        appContext = this.getApplicationContext();

        // Configure and initialize ImageLoader
        ImageLoader.getInstance().init(ImageLoaderHelper.initImageLoader(appContext));

        // Firebase analytics
        analytics = AnalyticsHelper.getInstance(this);

        // Initialize the database
        database = new PostStore(appContext);

        random = new Random();

        // App settings
        appState = new Settings(appContext);
    }

    @Override
    public void onTerminate() {
        // Releases the shared PostStore; Android only calls onTerminate in emulated processes, so
        // this is not a guaranteed cleanup path.
        database.close();
        super.onTerminate();
    }
}
