/*
 * Downloads an image from a URL on a background thread, shrinks it against the heap limit, and
 * hands the result back through a Handler. load first asks the optional CacheListener whether the
 * URL is cached. If it is, the bitmap comes from getFromCache. Otherwise the URL is fetched twice,
 * once to read the bounds and once to decode, and the bitmap is passed to saveToCache. The result
 * is paired with the caller's listener in a Message that the Handler delivers to onImageLoaded.
 */
package it.calsalix.manicomix.helpers;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import it.calsalix.manicomix.utils.Cache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader extends Thread{
	
	/**
	 * Null when the no-argument constructor is used; then every load downloads and nothing is
	 * saved.
	 */
	private CacheListener mCacheListener = null;
	
	public interface CacheListener{
		public Bitmap getFromCache(String URL);
		public boolean inCache(String URL);
		public void saveToCache(String URL, Bitmap b, Cache.CacheEvents<Bitmap> callback);
	}
	
	public interface ImageLoaderListener{
		public void onExceptionOccurred(Exception e);
		public void onImageLoaded(BitmapDrawable mImage);
	}
	
	public ImageLoader() {
		super();
	}

	public ImageLoader(CacheListener cacheListener){
		super();
		mCacheListener = cacheListener;
	}
	
	/**
	 * Created when the ImageLoader is constructed, so it binds to that thread's Looper and
	 * onImageLoaded runs there; build the ImageLoader on a thread with a Looper, such as the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			@SuppressWarnings("unchecked")
			Pair<ImageLoaderListener,BitmapDrawable> content = (Pair<ImageLoaderListener,BitmapDrawable>) msg.obj;
			ImageLoaderListener mImageLoaderListener = content.first;
			BitmapDrawable bd = content.second;
			// After a failure the message still arrives, with a null drawable, so onImageLoaded
			// must accept null.
			if(mImageLoaderListener!=null)
				mImageLoaderListener.onImageLoaded(bd);
		}
		
	};
	
	public void load( final String imageUrl, final ImageLoaderListener mImageLoaderListener ){
		Thread loaderThread = new Thread(new Runnable(){
			@Override
			public void run(){
				Message msg = new Message();
				try{
					Bitmap bitmap = null;
					boolean inCache = false;
					if(mCacheListener!=null)
						inCache = mCacheListener.inCache(imageUrl);
					if(!inCache){
						Runtime rt = Runtime.getRuntime();
					    long heapMemory = rt.maxMemory();
					    
					    BitmapFactory.Options options   = new BitmapFactory.Options();
					    // The first pass fills only outWidth and outHeight and allocates no
					    // pixels.
					    options.inJustDecodeBounds      = true;
					    InputStream is                  = null;
					    HttpURLConnection conn          = null;
					    URL myFileUrl                   = new URL(imageUrl);
					    conn                            = (HttpURLConnection) myFileUrl.openConnection();
					    conn.setDoInput(true);
					    conn.connect();
					    is                              = conn.getInputStream();
					    BitmapFactory.decodeStream(is,null,options);
					    is.close();
					    conn.disconnect();

					    // Pixels times 24, divided by the max heap and doubled: 2000x1500 on a 64
					    // MiB heap gives 72,000,000/67,108,864*2 ≈ 2.15, and its ceiling sets a
					    // sample size of 3.
					    float scale         = ((float)(options.outWidth*options.outHeight*3*8)/heapMemory)*2.0f;

					    BitmapFactory.Options opt  = new BitmapFactory.Options();
					    opt.inDither                   = false;
					    opt.inPreferredConfig          = Bitmap.Config.ARGB_8888;
					    if((int)Math.ceil(scale)>1)
					        opt.inSampleSize           = (int)Math.ceil(scale);

					    // The bounds pass consumed the first stream, so a second connection is
					    // opened for the real decode.
					    URL myFileUrl1                 = new URL(imageUrl);
					    HttpURLConnection conn1        = (HttpURLConnection) myFileUrl1.openConnection();

					    conn1.setDoInput(true);
					    conn1.connect();
					    is                             = conn1.getInputStream();

					    bitmap                         = BitmapFactory.decodeStream(is,null,opt);
						is.close();
						conn1.disconnect();
					    if(mCacheListener!=null)
					    	mCacheListener.saveToCache(imageUrl, bitmap, null);
					}else{
						if(mCacheListener!=null)
							bitmap = mCacheListener.getFromCache(imageUrl);
					}
					Pair<ImageLoaderListener,BitmapDrawable> content = new Pair<ImageLoader.ImageLoaderListener, BitmapDrawable>(mImageLoaderListener, new BitmapDrawable(bitmap));
					msg.obj = content;
				} catch(Exception e) {
					// This callback runs on the worker thread, not through the Handler.
					if(mImageLoaderListener!=null)
						mImageLoaderListener.onExceptionOccurred(e);
					else
						e.printStackTrace();
					Pair<ImageLoaderListener,BitmapDrawable> content = new Pair<ImageLoader.ImageLoaderListener, BitmapDrawable>(mImageLoaderListener, null);
					msg.obj = content;
				}finally{	
					// Sent from finally, so the Handler is posted to after a failure as well as
					// after success.
					handler.sendMessage(msg);
				}
			}
		});
		loaderThread.setPriority(Thread.NORM_PRIORITY);
		loaderThread.start();
	}
}
