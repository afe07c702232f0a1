/*
 * Lists the comics of the library, one row per comic, with a thumbnail of the first page, the
 * title, series and editor, a READ button that opens the reader, and a detail button that either
 * opens the detail screen or toggles selection. setList sizes per-position arrays of rows and
 * child views, so it must run before getView, and the list must not grow without calling it again.
 * Thumbnails are decoded on background threads and passed to a Handler as an ImageView/Bitmap
 * pair, with the position in arg1. Once a position is marked done, later getView calls read its
 * thumbnail from the disk cache directly. Selected rows are tracked by storeproductid strings.
 */
package it.calsalix.manicomix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.ComicReaderActivity;
import it.calsalix.manicomix.activities.LibraryWishlistActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.DiskCache;
import it.calsalix.manicomix.utils.Util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class LibraryAdapter extends ComicAdapter{
	private Context context;
	private List<ComicDetail> comics;
	private ProgressBar[] mLoading;
	private ProgressBar[] mButtonProgressbar;
	private ImageView[] mImage;
	private Button[] mPriceButton;
	private Button [] mDetailButton;
	private TextView mComicTitle, mComicNumber, mComicEditor;
	/**
	 * Public selection-mode flag; while it is true the READ buttons are hidden and row backgrounds
	 * are not reset to the plain box.
	 */
	public boolean canSelect=false;
	private boolean longClicked=false;
	/**
	 * One flag per position, set by the handler once that position's thumbnail has been delivered
	 * and cached.
	 */
	private boolean[] done;
	private Cache<Bitmap> cache;
	/**
	 * Holds the storeproductid tags of the selected rows; setList replaces it with a fresh Vector.
	 */
	List<String> selectedItem=new Vector<String>();
	private View [] rows;
	private RelativeLayout [] mContainers;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(final Message msg) {
			// Worker threads put the target ImageView and its bitmap in obj and the row position
			// in arg1.
			Pair<ImageView,Bitmap> pair= (Pair<ImageView, Bitmap>) msg.obj;
			pair.first.setVisibility(View.VISIBLE);
			pair.first.setImageBitmap(pair.second);
			done[msg.arg1]=true;
			// Outside selection mode every thumbnail delivery also empties the selection.
			if(!canSelect)
				selectedItem.clear();
			// The refresh calls getView again, which now takes the done branch and loads the
			// thumbnail from the cache.
			notifyDataSetChanged();
		}

	};

	public LibraryAdapter(final Context context, final List<ComicDetail> comics) {
		this.context = context;
		setList(comics);
		cache=DiskCache.getInstance().init(context);
		// Registers this adapter with the shared downloader as an observer.
		ComicDownloader.getInstance().observe(this);
	}
	
	/**
	 * A non-empty list replaces all per-position arrays, so every kept row, view and done flag is
	 * dropped. A null or empty list only swaps in an empty Vector and leaves the arrays as they
	 * were.
	 */
	public void setList(final List<ComicDetail> comics){
		if(comics!=null && comics.size()>0){
			this.comics = comics;
			mLoading = new ProgressBar[comics.size()];
			mButtonProgressbar = new ProgressBar[comics.size()];
			mImage = new ImageView[comics.size()];
			mPriceButton = new Button[comics.size()];
			mDetailButton = new Button[comics.size()];
			done = new boolean[comics.size()];
			rows = new View[comics.size()];
			mContainers = new RelativeLayout[comics.size()];
			Arrays.fill(done,false);
		}else{
			this.comics = new Vector<ComicDetail>();
		}
		selectedItem=new Vector<String>();
	}
	/**
	 * Returns the live list, so later selection changes show through it until setList replaces it.
	 */
	public List<String> getSelectedItem(){
		return selectedItem;
	}
	
	public void resetSelected(){
		selectedItem.clear();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int dipPadding = Util.convertDiptoPix(context,10);
		final View row;
		// rows are kept per position instead of being recycled
		if (rows[position] == null) {
			row = inflater.inflate(R.layout.comic_store_element,null);
			rows[position] = row;
		}else{
			row = rows[position];
		}
		final FontsManager fontsManager = FontsManager.getInstance();
		final ComicDetail comic = comics.get(position);
		// The container is looked up once per position and tagged with the storeproductid of the
		// comic shown there at that time.
		if(mContainers[position] == null){
			mContainers[position]=(RelativeLayout) row.findViewById(R.id.mainContainer);
			mContainers[position].setTag(comic.storeproductid);
		}
		if (mDetailButton[position] == null){
			mDetailButton[position] = (Button)row.findViewById(R.id.detail_button);
		}
		// String concatenation turns the tag into text, and a null tag into "null".
		final String tag=""+mContainers[position].getTag();
		// A long click enters selection mode, tells the activity, and then leaves only this row
		// selected.
		mDetailButton[position].setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(final View v) {
				canSelect=true;
				((LibraryWishlistActivity)context).onLongClick(v);
				resetSelected();
				selectedItem.add(tag);
				mContainers[position].setBackgroundResource(R.drawable.comic_box_selectable);
				mContainers[position].setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
				notifyDataSetChanged();
				return true;
			}
		});
		// In selection mode the current background is kept, so selected rows stay highlighted
		// across refreshes.
		if(! canSelect){
			mContainers[position].setBackgroundResource(R.drawable.comic_box);
		}
		// setBackgroundResource can replace padding with the drawable's own, so the padding is set
		// again after each background change.
		mContainers[position].setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
		mDetailButton[position].setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Selection mode is also detected through the activity's action mode being open;
				// in that case a click toggles this tag instead of opening the detail screen.
				if(longClicked || ((LibraryWishlistActivity)context).mActionMode != null){
					if(selectedItem.contains(tag)){
						selectedItem.remove(tag);
						mContainers[position].setBackgroundResource(R.drawable.comic_box);
					}else{
						selectedItem.add(tag);
						mContainers[position].setBackgroundResource(R.drawable.comic_box_selectable);
					}
					mContainers[position].setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
				}else{
					final Intent detailIntent = new Intent(context,ComicDetailActivity.class);
					detailIntent.putExtra("storeproductid",comic.storeproductid);
					detailIntent.putExtra("comicTitle",comic.title);
					detailIntent.putExtra("isLibrary",true);
					detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(detailIntent);
				}
			}
		});
		// These lookups run on every call and overwrite the stored views for this position.
		mLoading[position] = (ProgressBar) row.findViewById(R.id.progressBar);
		mButtonProgressbar[position] = (ProgressBar) row.findViewById(R.id.priceButtonProgressBar);
		mImage[position] = (ImageView) row.findViewById(R.id.imageView);
		mPriceButton[position] = (Button) row.findViewById(R.id.priceButton);
		mPriceButton[position].setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));
		if(canSelect)
			mPriceButton[position].setVisibility(View.INVISIBLE);
		else
			mPriceButton[position].setVisibility(View.VISIBLE);
		// The title, number and editor fields are shared by all rows and only hold the views of
		// the row being built.
		mComicTitle = (TextView) row.findViewById(R.id.comic_title);
		mComicTitle.setTypeface(fontsManager.getTypeFace(FontsManager.REGULAR));
		mComicNumber = (TextView) row.findViewById(R.id.comic_number);
		mComicNumber.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		mComicEditor = (TextView) row.findViewById(R.id.comic_editor);
		mComicEditor.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		mImage[position].setVisibility(View.VISIBLE);
		mPriceButton[position].setText("READ");
		mPriceButton[position].setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				final Intent readerIntent = new Intent(context,ComicReaderActivity.class);
				readerIntent.putExtra("comic_url", comic.pages);
				readerIntent.putExtra("comic_path", comic.path);
				readerIntent.putExtra("comic_title", comic.title);
				readerIntent.putExtra("comic_id", comic._id);
				context.startActivity(readerIntent);
			}
		});
		// The thumbnail key adds ".thumb" to the first page's path: path "/c/1" and page "a.jpg"
		// give "/c/1/a.jpg.thumb".
		final String url = comic.path+File.separator+comic.pages[0];
		mImage[position].setScaleType(ImageView.ScaleType.FIT_XY);
		// This branch reads from the cache on the calling thread.
		if(done[position]){
			final Bitmap bitmap = cache.load(url+".thumb");
			mImage[position].setImageBitmap(bitmap);
		}else{
			// the thumbnail of the first page is decoded off the UI thread and cached
			final Thread bitmapLoaderThread = new Thread(new Runnable() {
				public void run() {
					if(cache.contains(url+".thumb")){
						final Bitmap bitmap= cache.load(url+".thumb");
						final Message msg = new Message();
						final Pair<ImageView, Bitmap> pair = new Pair<ImageView, Bitmap>(mImage[position], bitmap);
						msg.obj=pair;
						msg.arg1=position;
						handler.sendMessage(msg);
					}else{
						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inTempStorage = new byte[16 * 1024];
						options.inInputShareable=true; 
						options.inPurgeable = true;
						// A sample size of 4 decodes a quarter of the width and height, so a
						// 1600x2400 page becomes 400x600.
						options.inSampleSize=4;
						Bitmap bitmap=null;
						try{
							bitmap = BitmapFactory.decodeFile(url, options);
						}catch (OutOfMemoryError e) {
							// After an out-of-memory error the decode is retried at one eighth
							// (200x300 in the example). If that also fails, bitmap stays null.
							options.inSampleSize = 8;
							try{
								bitmap = BitmapFactory.decodeFile(url, options);
							}catch (OutOfMemoryError e2) { }
						}
						// The handler message is sent only from the save callback, with the bitmap
						// the cache hands back.
						cache.save(url+".thumb", bitmap,new Cache.CacheEvents<Bitmap>() {
							public void onCacheDone(final Bitmap bitmap) {
								final Message msg = new Message();
								final Pair<ImageView, Bitmap> pair = new Pair<ImageView,Bitmap>(mImage[position], bitmap);
								msg.obj=pair;
								msg.arg1=position;
								handler.sendMessage(msg);
							}
						});
					}
				}
			});
			// Minimum priority keeps decoding from competing with the UI thread.
			bitmapLoaderThread.setPriority(Thread.MIN_PRIORITY);
			bitmapLoaderThread.start();
		}
		mComicTitle.setText(Html.fromHtml(comic.title));
		mComicNumber.setText(comic.serie.serie_name);
		mComicEditor.setText(comic.editor.editor_name);
		return row;
	}

	@Override
	public int getCount() {
		return comics.size();
	}

	@Override
	public Object getItem(int position) {
		return comics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids are not stable when items move.
		return position;
	}
}
