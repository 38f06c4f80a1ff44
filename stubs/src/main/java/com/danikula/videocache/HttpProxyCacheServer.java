// Stand-in for the outside video cache (com.danikula videocache): no proxy server; a video already
// kept in the cache directory is given as a file URI, any other URL is given back as it is.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class HttpProxyCacheServer {
    private final File cacheDirectory;

    private HttpProxyCacheServer(File cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File cached = new File(cacheDirectory, Integer.toHexString(url.hashCode()));
        // Uncached URLs return unchanged here, not as the library's local proxy URL.
        return allowCachedFileUri && cached.exists() ? Uri.fromFile(cached).toString() : url;
    }

    public static class Builder {
        private File cacheDirectory;
        private long maxCacheSize;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder cacheDirectory(File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDirectory);
        }
    }
}
