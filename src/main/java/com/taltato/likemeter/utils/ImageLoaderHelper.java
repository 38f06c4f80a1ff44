/*
 * Builds the loader's app-wide configuration with memory and disk caching as the default options.
 * It shows a URL in an ImageView through the loader's shared instance, with one placeholder
 * drawable while loading, for an empty URI and on failure.
 */
package com.taltato.likemeter.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Image loading set up once for the app, shown with a placeholder until the image is there.
 */
public class ImageLoaderHelper {

    public static ImageLoaderConfiguration initImageLoader(Context context) {
        // The loader's getInstance().init must receive this configuration before displayImage is
        // used.
        return new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(cachedOptions().build())
                .build();
    }

    public static void displayImage(ImageView view, String url, int placeholder) {
        displayImage(view, url, placeholder, null);
    }

    public static void displayImage(ImageView view, String url, int placeholder, ImageLoadListenerAdapter listener) {
        DisplayImageOptions options = cachedOptions()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .build();
        ImageLoader.getInstance().displayImage(url, view, options, listener);
    }

    /**
     * Caching is set again for each call because options given to displayImage replace the
     * configured defaults.
     */
    private static DisplayImageOptions.Builder cachedOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
    }
}
