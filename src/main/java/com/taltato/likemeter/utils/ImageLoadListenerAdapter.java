package com.taltato.likemeter.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * One callback when an image load ends: failReason is null when the image was loaded.
 */
public abstract class ImageLoadListenerAdapter extends SimpleImageLoadingListener {

    /**
     * A cancelled load never reaches this method.
     */
    public abstract void onImageLoaded(String imageUri, View view, FailReason failReason);

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The loaded bitmap isn't passed on, so listeners read it from the view.
        onImageLoaded(imageUri, view, null);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onImageLoaded(imageUri, view, failReason);
    }
}
