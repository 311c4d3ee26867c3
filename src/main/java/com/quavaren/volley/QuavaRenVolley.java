package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Volley set-up shared by the app and the media library: request queues with a disk cache in the
 * cache directory, and one in-memory image cache for every ImageLoader of the process.
 */
public class QuavaRenVolley {
    private static ImageLoader.ImageCache _sharedImageCache;

    private QuavaRenVolley() {
    }

    /**
     * A started queue whose responses are cached on disk.
     */
    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    /**
     * Bitmaps kept in memory up to an eighth of the heap, counted in kilobytes.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int)(Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
            _sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return _sharedImageCache;
    }
}
