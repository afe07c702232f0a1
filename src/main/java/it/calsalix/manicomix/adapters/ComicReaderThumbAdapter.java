/*
 * Fills a caller-supplied LinearLayout with one thumbnail per page and tracks which page is
 * selected. The constructor sizes the per-page arrays and starts one background thread. For each
 * page in order, that thread inflates a thumb view and gets a downsampled bitmap from the disk
 * cache, decoding and caching it on a miss. It then posts the bitmap and the view to two handlers
 * bound to the constructing thread. The bitmap handler reapplies the selection when the selected
 * page's thumbnail arrives, and select recolours the background view of every thumbnail stored so
 * far.
 */
package it.calsalix.manicomix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.DiskCache;

import java.io.File;
import java.util.Arrays;

@SuppressLint("CutPasteId")
public class ComicReaderThumbAdapter {
	private Context context;
	private String[] urls = new String[0];
	private String path;
	private OnClickListener mOnClickListener = null;
	private OnFinishListener mOnFinishListener = null;
	private LinearLayout gallery = null;
	private int selected = -1;
	
	private Cache<Bitmap> cache;
	private boolean[] done;
	private ImageView[] imageViews;
	private ImageView[] imageViewsBG;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			Pair<ImageView, Bitmap> pair = ((Pair<ImageView, Bitmap>) msg.obj);
			
			pair.first.setImageBitmap(pair.second);
			pair.first.setBackgroundResource(R.drawable.black);
			if(selected != -1) {
				
				if(msg.arg1 == selected) {
					select(selected);
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler galleryHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			View view = ((View) msg.obj);
			gallery.addView(view);
		}
	};
	
	public interface OnClickListener {
	    public void onClick(int child, View pathView);
	}
	
	public interface OnFinishListener {
	    public void onFinish();
	}
	
	public ComicReaderThumbAdapter(Context applicationContext, String[] _urls, String _path, LinearLayout itemContainer, OnClickListener onClickListener, OnFinishListener onFinishListener) {
		this.context = applicationContext;
		this.urls = _urls;
		this.path = _path;
		
		done = new boolean[_urls.length];
		Arrays.fill(done, false);
		cache = DiskCache.getInstance().init(applicationContext);
		gallery = itemContainer;
		mOnClickListener = onClickListener;
		mOnFinishListener = onFinishListener;
		imageViews = new ImageView[_urls.length];
		Arrays.fill(imageViews, null);
		imageViewsBG = new ImageView[_urls.length];
		Arrays.fill(imageViewsBG, null);
		
		loadImages();
	}
	
	/**
	 * Returns the left edge of the child one before position. For example, position 5 gives child
	 * 4's left, and positions 0 and 1 both give child 0's. getChildAt returns null for an index
	 * not yet added, so that child must already be in the gallery.
	 */
	public int getScrollPosition(int position) {
		if(gallery != null && gallery.getChildCount() > 0) {
			return gallery.getChildAt(Math.max(0, position - 1)).getLeft();
		} else {
			return 0;
		}
	}
	
	/**
	 * Stores the position even when no thumbnail exists yet, so the bitmap handler can apply it
	 * later. Passing -1 resets every stored background to the plain box.
	 */
	public void select(int position) {
		selected = position;
		for(int i = 0; i < imageViewsBG.length; ++i) {
			if(imageViewsBG[i] != null) {
				if(i == position) {
					imageViewsBG[i].setBackgroundResource(R.drawable.sel_image_box);
				} else {
					imageViewsBG[i].setBackgroundResource(R.drawable.image_box);
				}
			}
		}
	}
	
	private void loadImages() {
		Thread currentThread =  new Thread(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for(int i = 0; i < urls.length; ++i) {
					final int position = i;
					View view = inflater.inflate(R.layout.thumb_view, null);
					final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					final ImageView imageViewBG = (ImageView) view.findViewById(R.id.imageView0);
					
					// These are stored before any message for the page is posted, so select can
					// already reach this page's background view.
					imageViews[i] = imageView;
					imageViewsBG[i] = imageViewBG;
				
					final String url = path + File.separator + urls[i];
					
					
					// The cache key is the page's full path plus ".thumb", so a page decoded once
					// is loaded from the cache from then on.
					if(!cache.contains(url + ".thumb")) {
						

						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						bmpFactoryOptions.inTempStorage = new byte[16 * 1024];
						bmpFactoryOptions.inInputShareable = true;
						bmpFactoryOptions.inPurgeable = true;
						// A sample size of 4 keeps every fourth pixel in each direction, so a
						// 1600x2400 page decodes to 400x600.
						bmpFactoryOptions.inSampleSize = 4;

						Bitmap bmp = null;
						
						// Retry with a coarser sample size while decoding runs out of memory. A
						// page that does not decode gives null without an error; the cache saves
						// nothing for it.
						while(bmp == null) {
							try {
								bmp = BitmapFactory.decodeFile(url, bmpFactoryOptions);
								if(bmp == null) {
									break;
								}
							} catch(OutOfMemoryError e) {
								// The size doubles to 8, 16 and so on, and each step quarters the
								// decoded memory. The loop ends only on a decoded bitmap or a null
								// result.
								bmpFactoryOptions.inSampleSize *= 2;
							}
						}
						
						cache.save(url + ".thumb", bmp, new Cache.CacheEvents<Bitmap>() {
							@Override
							public void onCacheDone(Bitmap object) {
								Message msg = new Message();
								Pair<ImageView, Bitmap> pair = new Pair<ImageView, Bitmap>(imageView, object);
								msg.obj = pair;
								msg.arg1 = position;
								handler.sendMessage(msg);
							}
						});
					} else {
						Bitmap bitmap = cache.load(url + ".thumb");
						
						Message msg = new Message();
						Pair<ImageView, Bitmap> pair = new Pair<ImageView, Bitmap>(imageView, bitmap);
						msg.obj = pair;
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
					
					// The listener is attached before the view is posted. A click selects the
					// thumbnail first, then reports the page position and the clicked view.
					if(mOnClickListener != null) {
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								select(position);
								mOnClickListener.onClick(position, v);
							}
						});
					}
				
					Message msg = new Message();							
					msg.obj = view;
					msg.arg1 = position;
					galleryHandler.sendMessage(msg);
				}
				
				if(mOnFinishListener != null) {
					// Runs on the gallery's thread, after the thumbnails queued above are added.
					new Handler(galleryHandler.getLooper()).post(new Runnable() {
						public void run() {
							mOnFinishListener.onFinish();
						}
					});
				}
			}
		});
		
		currentThread.setPriority(Thread.NORM_PRIORITY);
		currentThread.start();
	}
}
