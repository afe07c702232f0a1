/*
 * Builds an ImageLoader whose cache hooks are backed by the MemCache singleton. This is the
 * in-memory counterpart of the disk-backed loader, and it needs no Context.
 */
package it.calsalix.manicomix.helpers;

import android.graphics.Bitmap;

import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.MemCache;

/**
 * Implementation of a image loader that uses the memory cache.
 */
public class CachedMemoryImageLoader {

    public static ImageLoader getCachedMemoryImageLoader() {

        final MemCache cache = MemCache.getInstance();

        return new ImageLoader(new ImageLoader.CacheListener() {
            @Override
            public void saveToCache(String key, Bitmap value,
                                    Cache.CacheEvents<Bitmap> cacheListener) {
                // The save is synchronous, and the cacheListener argument is not used, so no cache
                // event is sent from here.
                cache.save(key, value);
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
