package com.vallavio.imagenesangeles;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * One in-memory cache of decoded asset images per process, keyed by asset path, holding an eighth
 * of the app's memory class.
 */
public final class BitmapCache {

    private static BitmapCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private BitmapCache(int maxBytes) {
        this.cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String file, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            instance = new BitmapCache(memoryClass * 1024 * 1024 / 8);
        }
        return instance;
    }

    /**
     * Returns the cached drawable, or starts the task that loads it and returns null.
     */
    public BitmapDrawable getBitmap(String file, ImageLoadTask imageLoadTask) {
        BitmapDrawable bitmapDrawable = this.cache.get(file);
        if (bitmapDrawable == null) {
            imageLoadTask.executeOnExecutor(ImageLoadTask.THREAD_POOL_EXECUTOR);
        }
        return bitmapDrawable;
    }

    void putBitmap(String file, BitmapDrawable bitmapDrawable) {
        this.cache.put(file, bitmapDrawable);
    }
}
