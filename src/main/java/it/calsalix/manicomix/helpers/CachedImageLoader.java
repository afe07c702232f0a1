/*
 * Builds an ImageLoader whose cache hooks are backed by the DiskCache singleton. Saves are
 * asynchronous, while lookups and loads go straight to the disk cache.
 */
package it.calsalix.manicomix.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.DiskCache;

/**
 * Implementation of a image loader that uses the disk cache.
 */
public class CachedImageLoader {

    /**
     * Each call runs init(context) on the shared DiskCache before wrapping it, and returns a new
     * ImageLoader.
     */
    public static ImageLoader getCachedImageLoader(Context context) {

        final DiskCache cache = DiskCache.getInstance().init(context);

        return new ImageLoader(new ImageLoader.CacheListener() {
            @Override
            public void saveToCache(String key, Bitmap value, Cache.CacheEvents<Bitmap> cacheListener) {
                // The caller's cacheListener is passed on to the disk cache's asynchronous save.
                cache.saveAsync(key, value, cacheListener);
            }

            @Override
            public boolean inCache(String key) {
                return cache.contains(key);
            }

            @Override
            public Bitmap getFromCache(String key) {
                return cache.load(key);
            }
        });
    }

}
