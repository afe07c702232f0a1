/*
 * Fills a LinearLayout gallery with one thumbnail row per URL, loading each image through the
 * cached ImageLoader and reporting clicks with the thumbnail's index. The constructor starts
 * loading immediately, and mustFinish can be set to stop further rows being added.
 */
package it.calsalix.manicomix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.ImageLoader;

public class DetailGalleryAdapter {
	public boolean mustFinish = false;
	private String[] urls = new String[0];
	private Context context;
	private LinearLayout gallery;
	private View progressBar = null;
	/**
	 * Receives the index in urls of the clicked thumbnail and the clicked view.
	 */
	public interface onClickListener {
		public void onClick(int pos, View v);
	};
	private onClickListener mOnClickListener = null;
	private ImageLoader loader;
	/**
	 * Holds the Runnable given to runOnUiThread; this class never starts it as a separate thread.
	 */
	public Thread thread = null;
	
	public DetailGalleryAdapter(Context ctx, String[] urls, View progress, LinearLayout gallery, onClickListener listener) {
		context = ctx;
		this.urls = urls;
		this.progressBar = progress;
		this.gallery = gallery;
		this.loader = CachedImageLoader.getCachedImageLoader(this.context);
		mOnClickListener = listener;
		loadImages();
	}
	
	public void loadImages() {
		
		// Although wrapped in a Thread, run() executes on the UI thread via runOnUiThread, which
		// requires the context to be an Activity; all rows are inflated and added in that one
		// pass.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    
			    for(int i=0; i<urls.length; i++) {
			    	
			    	// Checked before each row, so setting mustFinish stops further rows but not
			    	// loads already requested.
			    	if (mustFinish) return;
			    	
			    	RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.detail_thumb_view, null);
	
					ImageView mImage = (ImageView) row.findViewById(R.id.imageView);
					final int _p = i;
					gallery.addView(row);
					
					loader.load(urls[i], new ImageLoader.ImageLoaderListener() {
						
						@Override
						public void onImageLoaded(BitmapDrawable bitmap) {
							// The shared progress view is hidden when the first image callback
							// arrives, whichever thumbnail it belongs to.
							if ((progressBar != null) && 
									(progressBar.getVisibility() == View.VISIBLE))
								progressBar.setVisibility(View.INVISIBLE);
							mImage.setBackgroundColor(Color.BLACK);
							if (bitmap != null)
								mImage.setImageBitmap(bitmap.getBitmap());
							// Clicks are enabled only once the image callback runs, and they
							// report the captured index _p.
							if (mOnClickListener != null) {
								mImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mOnClickListener.onClick(_p,v);
									}
								});
							}
						}
						
						@Override
						public void onExceptionOccurred(Exception exception) {
						}
						
					});
			    }
			}
			
		});
		
		((Activity)context).runOnUiThread(thread);
			
	}
}
