// Stand-in for the image loader that the app calls under short names: hands on to Universal Image Loader.
package com.f.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    public void a(ImageLoaderConfiguration configuration) {
        ImageLoader.getInstance().init(configuration);
    }

    // the image at the URL, loaded on the calling thread
    public Bitmap a(String url) {
        return ImageLoader.getInstance().loadImageSync(url);
    }
}
