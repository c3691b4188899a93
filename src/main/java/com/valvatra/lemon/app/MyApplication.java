package com.valvatra.lemon.app;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valvatra.lemon.bean.User;

/**
 * The application: holds the logged-in user and the one request queue, and sets up the image
 * loader before any screen shows an image.
 */
public class MyApplication extends Application {
    /** The logged-in user; null when logged out. */
    public static User user;
    /** The one request queue that every screen sends through, so that no request starts threads of its own. */
    public static RequestQueue queue;

    @Override
    public void onCreate() {
        super.onCreate();
        queue = Volley.newRequestQueue(this);
        initImageLoader();
    }

    /**
     * Memory cache of an eighth of the heap, disk cache on, and a light grey placeholder while a
     * picture loads or when it fails.
     */
    private void initImageLoader() {
        ColorDrawable placeholder = new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .diskCacheSize(20 * 1024 * 1024)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            // A new Application (as in tests) must not keep the previous one's context.
            imageLoader.destroy();
        }
        imageLoader.init(config);
    }
}
