/*
 * Shows one full-screen image for each page name in a list-style view, reading each page from the
 * directory path joined with its name. getView returns the ImageView at once and decodes the page
 * on a low-priority thread. That thread posts the view and bitmap to the handler, so the bitmap is
 * set on the handler's thread.
 */
package it.calsalix.manicomix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.calsalix.manicomix.utils.Util;

import java.io.File;

public class ComicReaderAdapter extends BaseAdapter {
	private Context context;
	private String[] urls = new String[0];
	private String path;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, and it
	 * casts every message it receives to an ImageView-Bitmap pair.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void dispatchMessage(Message msg) {
			Pair<ImageView, Bitmap> pair = ((Pair<ImageView, Bitmap>) msg.obj);
			
			pair.first.setImageBitmap(pair.second);
		}
	};
	
	public ComicReaderAdapter(Context applicationContext, String[] _urls, String _path) {
		this.context = applicationContext;
		this.urls = _urls;
		this.path = _path;
	}

	@Override
	public int getCount() {
		return this.urls.length;
	}

	@Override
	public Object getItem(int position) {
		return this.urls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView imageView = new ImageView(this.context);
		
		int[] size = Util.getScreenDimensions(this.context);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(size[0], size[1]);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	
		final String url = this.path + File.separator + this.urls[position];
		
		Thread currentThread =  new Thread(new Runnable() {
			public void run() {
				// decodeFile gives null for a file it cannot decode, and the view is then set to
				// no bitmap.
				Bitmap bitmap = BitmapFactory.decodeFile(url);
				Message msg = new Message();
				Pair<ImageView, Bitmap> pair = new Pair<ImageView, Bitmap>(imageView, bitmap);
				msg.obj = pair;
				handler.sendMessage(msg);
			}
		});
		
		currentThread.setPriority(Thread.MIN_PRIORITY);
		currentThread.start();
		
		return imageView;
	}
}
