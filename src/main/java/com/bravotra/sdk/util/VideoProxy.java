/*
 * Wraps an optional video cache server. On first use it checks by reflection that the cache
 * library's class and its getProxyUrl(String, boolean) can be found, and if so builds one server
 * that stores its cache in the app's cache directory. getProxyUrl then routes a URL through that
 * server or, when the server could not be built, returns the URL unchanged. The server lives in a
 * static field shared through the single wrapper instance.
 */
package com.bravotra.sdk.util;

import android.content.Context;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;

import java.lang.reflect.Method;

public class VideoProxy {
    private static HttpProxyCacheServer proxy = null; // instance of external video cache
    private static VideoProxy instance;

    private VideoProxy() {
    }

    /**
     * Created lazily without locking. Once an instance exists, a failed proxy build is never
     * retried.
     */
    public static VideoProxy getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    private static VideoProxy createInstance(Context context) {
        if (proxy == null) {
            proxy = createProxy(context);
        }
        return new VideoProxy();
    }

    private static HttpProxyCacheServer createProxy(Context context) {
        Class[] paramTypes = {String.class, boolean.class};
        try {
            // check if video cache class exists
            Method method = Class.forName("com.danikula.videocache" + "." + "HttpProxyCacheServer").getMethod("getProxyUrl", paramTypes);
            if (method != null) {
                return new HttpProxyCacheServer.Builder(context).maxCacheSize(20971520L).cacheDirectory(context.getCacheDir()).build();
            }
            else {
                Log.e("BravoTraInterstitial", "dbg: ### newProxy returns NULL (no videoCache) ###");
                return null;
            }
        } catch (Exception e) {
            Log.e("BravoTraInterstitial", "dbg: ### newProxy returns NULL: " + e.getMessage());
            return null;
        }
    }

    /**
     * The flag is passed straight through to the server's own getProxyUrl.
     */
    public String getProxyUrl(String url, boolean isAllowAppCache) {
        if (proxy != null) {
            return proxy.getProxyUrl(url, isAllowAppCache);
        }
        else {
            Log.e("BravoTraInterstitial", "dbg: ### getOurProxyUrl returns default URL (no videoCache) ###");
            return url;
        }
    }
}
