/*
 * Bitmap cache stored as JPEG files in the app's cache directory, one file per key. getInstance
 * returns a shared instance. init must run before the other calls because it sets the Context and
 * directory that load, save, contains and clear use. Each URL maps to a file named by its
 * String.hashCode in decimal, so contains checks that the file exists, save writes compressed
 * bytes and load decodes them back.
 */
package it.calsalix.manicomix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import it.calsalix.manicomix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache extends Cache<Bitmap> {

	private final String TAG = "DiskCache";	
	private static DiskCache instance = null; 
	private Context context;
	private File cacheDir;
	private int quality = 90;
	
	private DiskCache() {
	}
	
	public static DiskCache getInstance(){
		if(instance==null)
			instance = new DiskCache();
		return instance;
	}
	
	public DiskCache init( Context context ) {
		this.context = context;
		cacheDir = context.getCacheDir();
		return this;
	}
	
	@Override
	public Bitmap load( String url ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bm = null;
		// URLs with equal hash codes share one file, and a negative hash gives a name like
		// "-12345".
		String cacheName = "" + url.hashCode();		
		try{				
			File cacheFile = new File(cacheDir, cacheName);
			if(cacheFile.exists())
				bm = BitmapFactory.decodeFile(cacheFile.getPath(), opt);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);			
			// An exception while reading falls back to a bundled drawable resource; a missing file
			// leaves the result null.
			bm = BitmapFactory.decodeResource( context.getResources(), R.drawable.black );
		}
		return bm;
	}
	
	public void setImageQuality( int q ) {
		quality = q;
	}
	
	@Override
	public void save( String url, Bitmap bm, CacheEvents<Bitmap> cacheEvents ) {
		if(bm!=null) {
			try {
				String cacheName = "" + url.hashCode();			
				File file = new File(cacheDir, cacheName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// JPEG has no alpha channel, so transparency does not survive a save and load;
				// quality defaults to 90.
				bm.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					fo.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);			
			} finally {
				// The callback fires even after an IOException, but not for a null bitmap, which
				// skips the whole block.
				if(cacheEvents!=null) 
					cacheEvents.onCacheDone(bm);
			}
		}
	}

	@Override
	public boolean contains( String url ) {
		String cacheName = "" + url.hashCode();
		File f = new File(cacheDir, cacheName);
		return f.exists();
	}

	@Override
	public void clear() {		
		File cache = context.getCacheDir();
		String[] cacheFiles = cache.list();
		// Only plain files at the top level are deleted; subdirectories stay.
		for( String cacheFile : cacheFiles ){
			File file = new File( cache, cacheFile );
			if(file.isFile())
				file.delete();
		}
	}
}
