/*
 * Keeps up to eight bitmaps in one process-wide HashMap, reached through getInstance and keyed by
 * caller-supplied strings.
 */
package it.calsalix.manicomix.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public class MemCache extends Cache<Bitmap> {

	private HashMap<String, Bitmap> cache;
	private static MemCache instance = null;
	/**
	 * max memcache objects size
	 */
	private int MAX_MEMCACHE_SIZE = 8;

	private MemCache() {
		cache = new HashMap<String, Bitmap>();

	}

	public static MemCache getInstance() {
		if (instance == null)
			instance = new MemCache();
		return instance;
	}

	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public Bitmap load(String key) {
		return cache.get(key);
	}

	@Override
	public boolean contains(String key) {
		return cache.containsKey(key);
	}

	/**
	 * At eight entries, save first drops whichever key HashMap iteration lists first, which is not
	 * necessarily the oldest. Re-saving an existing key at that size still evicts one entry,
	 * leaving seven.
	 */
	@Override
	public void save(String key, Bitmap val, CacheEvents<Bitmap> events) {
		// dirty solution to maintain cache small size!
		if (cache.size() == MAX_MEMCACHE_SIZE)
			cache.remove(cache.keySet().toArray()[0]);

		cache.put(key, val);

		if (events != null) {
			events.onCacheDone(val);
		}
	}

}
