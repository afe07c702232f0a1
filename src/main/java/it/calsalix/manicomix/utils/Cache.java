/*
 * Key-based cache base class. Subclasses supply clear, contains, load and the three-argument save,
 * and the shorter overloads pass a null callback.
 */
package it.calsalix.manicomix.utils;

public abstract class Cache<T> {
	public interface CacheEvents<T> {
		public void onCacheDone( T result );
	}
	abstract public void clear();
	abstract public boolean contains( String key );
	abstract public T load( String key );
	
	public void save( final String key,final T obj ) {
		save(key, obj, null);
	}
	
	public void saveAsync( final String key, final T obj ){
		saveAsync(key, obj, null);
	}
	
	/**
	 * Runs save on a new minimum-priority thread and returns at once, so onCacheDone is called on
	 * that thread.
	 */
	public void saveAsync( final String key, final T obj, final CacheEvents<T> cacheEvents ) {
		Thread loaderThread = new Thread(new Runnable(){
			@Override
			public void run() {
				save(key, obj, cacheEvents);
			}
		});
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}
	
	abstract public void save( final String key, final T obj, CacheEvents<T> cacheEvents );
}
