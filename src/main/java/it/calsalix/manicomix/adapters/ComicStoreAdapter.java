/*
 * Shows the store's comics, one row per Comic with cover, title, series name, editor name and a
 * price button. The button's text and click action depend on the comic's state. Each position's
 * view and holder are built on its first getView and kept in the holder array, and later binds
 * reuse that same view. The label comes from the price, the owned-purchases map and read product
 * ids held in SessionManager state, and the ComicDownloader queue. Each label chooses an action:
 * open the reader, queue a download, start a purchased download or open billing. The update
 * methods push download progress text to a row and redraw the visible buttons.
 */
package it.calsalix.manicomix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.BillingActivity;
import it.calsalix.manicomix.activities.ComicReaderActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.ImageLoader;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ComicStoreAdapter extends ComicAdapter {
	private Context context;
	private final List<Comic> mComics;
	private ImageLoader mImageLoader;
	/**
	 * One entry per list position. Each is null until that position is first bound and is never
	 * replaced afterwards.
	 */
	private ViewHolder[] holder;
	/**
	 * True once a position's cover has cross-faded in; later binds then set the cover directly and
	 * skip the row fade.
	 */
	private boolean done[];
	
	/**
	 * The opaque first layer of the cover cross-fade.
	 */
	private BitmapDrawable blackBitmap;
	
	private class ViewHolder {
		public Button mDetailButton;
		public ProgressBar mLoading;
		public ImageView mImage;
		public Button mPriceButton;
		public TextView mComicTitle;
		public TextView mComicNumber;
		public TextView mComicEditor;
		public View convertView;
		public Comic comic;
		public int position;
	}
	
	/**
	 * arg1 carries a list position and obj the text, so update(String) hands the new label to this
	 * handler's thread instead of touching the button itself.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Button button = holder[msg.arg1].mPriceButton;
			String message = (String) msg.obj;
			button.setText(message);
			button.postInvalidate();
			
		}
	};

	public ComicStoreAdapter(Context applicationContext, List<Comic> comics) {
		this.context = applicationContext;
		this.mComics = comics;
		
		// A null list gives zero-length arrays, matching the 0 that getCount returns.
		int size = 0; 
		
		if(this.mComics != null) {
			size = this.mComics.size();
		}
		this.holder = new ViewHolder[size];
		Arrays.fill(this.holder, null);
		
		done = new boolean[size];
		Arrays.fill(done, false);
		
		mImageLoader = CachedImageLoader.getCachedImageLoader(context);
		
		Bitmap bmpBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.black);
		this.blackBitmap = new BitmapDrawable(context.getResources(), bmpBG);
	}
	
	@Override
	public void update(String pId) {
		// Posts the downloader's current message for the first bound row whose product id equals
		// pId. Rows never bound have no holder and are skipped, so they pick up the state on their
		// next getView.
		for(final ViewHolder mHolder : this.holder) {
			if(mHolder != null) {
				final Comic comic = mHolder.comic;
				if(comic.storeproductid.equals(pId)) {
					String message = ComicDownloader.getInstance().currentMessage;
					
					Message msg = new Message();
					msg.obj = message;
					msg.arg1 = mHolder.position;
					refreshHandler.sendMessage(msg);
					
					break;
				}
			}
		}
	}
	
	@Override
	public void update(int firstVisibleItem, int visibleItemCount) {
		// A null holder for an unbound position, or an index past the array, throws here. The
		// catch prints the trace and ends the loop at that index.
		try {
			for(int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
				Button button = holder[i].mPriceButton;
				if(button != null) {
					button.postInvalidate();
					button.invalidate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The first call for a position inflates the row and binds its holder. Later calls return
		// that same view and ignore convertView, so each position keeps one row for the adapter's
		// lifetime.
		if(holder[position] == null) {
			view = inflater.inflate(R.layout.comic_store_element, null);
			
			ViewHolder mHolder = new ViewHolder();
			
			mHolder.mDetailButton = (Button) view.findViewById(R.id.detail_button);
			mHolder.mLoading = (ProgressBar) view.findViewById(R.id.progressBar);
			mHolder.mImage = (ImageView) view.findViewById(R.id.imageView);
			mHolder.mPriceButton = (Button) view.findViewById(R.id.priceButton);
			mHolder.mComicTitle = (TextView) view.findViewById(R.id.comic_title);
			mHolder.mComicNumber = (TextView) view.findViewById(R.id.comic_number);
			mHolder.mComicEditor = (TextView) view.findViewById(R.id.comic_editor);
			
			mHolder.convertView = view;
			mHolder.comic = mComics.get(position);
			mHolder.position = position;
			
			view.setTag(mHolder);
			
			holder[position] = mHolder;
		} else {
			view = holder[position].convertView;
		}
		
		
		final ViewHolder mHolder = holder[position];
		final Comic comic = mHolder.comic;
		final FontsManager fontsManager = FontsManager.getInstance();
		
		mHolder.mDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ComicDetailActivity.class);
				intent.putExtra("storeproductid", comic.storeproductid);
				intent.putExtra("comicTitle", comic.title);
				// NEW_TASK lets the launch start from a context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		mHolder.mPriceButton.setTag(comic.storeproductid.trim());
		
		mHolder.mPriceButton.setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));
		mHolder.mComicTitle.setTypeface(fontsManager.getTypeFace(FontsManager.REGULAR));
		mHolder.mComicNumber.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		mHolder.mComicEditor.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));

		mHolder.mLoading.setVisibility(View.VISIBLE);
		
		// Later checks override earlier ones: the price ("FREE" or the euro price), then
		// PURCHASED, then READ, then the download message or WAIT. For example, an owned comic
		// that is downloading shows the download message. A price of "2.99" renders through
		// Html.fromHtml as the euro sign, a non-breaking space and 2.99.
		String label;
		if(comic.price.equals("0")) {
			label = "FREE";
		} else {
			label = "&euro;&nbsp;" + comic.price;
		}
				
		SessionManager mStateContainer = SessionManager.getInstance();
		
		@SuppressWarnings("unchecked")
		final Map<String,Purchase> purchased = (Map<String,Purchase>) mStateContainer.getState("ownedComics");
		if(purchased != null && purchased.containsKey(comic.storeproductid)) {
			label = "PURCHASED";
		}
		
		String readProductIDs = (String) mStateContainer.getState("productIds");
		if(Util.containsProductId(readProductIDs, comic.storeproductid)) {
			label = "READ";
		}
		
		final ComicDownloader downloader = ComicDownloader.getInstance();
		
		if(downloader.isDownloading(comic.storeproductid)) {
			label = downloader.currentMessage;
		} else if(downloader.isWaiting(comic.storeproductid)) {
			label = "WAIT";
		}
		
		mHolder.mPriceButton.setText(Html.fromHtml(label));
	
		// The last branch tests the price, not the label. A non-free comic showing a download
		// message or WAIT therefore gets the billing listener. A free comic in that state gets no
		// new listener and keeps whichever one an earlier bind set on this reused button.
		if(label.equals("READ")) {
			mHolder.mPriceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ComicDetail detail = Util.getLibraryItem(context, comic.storeproductid);
					Intent intent = new Intent(context, ComicReaderActivity.class);
					intent.putExtra("comic_url", detail.pages);
					intent.putExtra("comic_path", detail.path);
					intent.putExtra("comic_title", detail.title);
					intent.putExtra("comic_id", detail._id);
					context.startActivity(intent);
				}
			});
		} else if(label.equals("FREE")) {
			mHolder.mPriceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The guard blocks a second enqueue while the comic is downloading or queued.
					// The button text is set from immediateDownload before the comic is queued.
					if(!downloader.isDownloading(comic.storeproductid) && !downloader.isWaiting(comic.storeproductid)) {
						if(downloader.immediateDownload()) {
							((Button) v).setText("DOWNLOADING");
						} else {
							((Button) v).setText("WAIT");
						}
						downloader.enqueue(comic);
					}
				}
			});
		} else if(label.equals("PURCHASED")) {
			mHolder.mPriceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!downloader.isDownloading(comic.storeproductid) && !downloader.isWaiting(comic.storeproductid)) {
						if(downloader.immediateDownload()) {
							((Button) v).setText("DOWNLOADING");
						} else {
							((Button) v).setText("WAIT");
						}
						
						currentView = v;
						currentComic = comic;
						Purchase purchase = purchased.get(comic.storeproductid);
						// The purchase's original JSON and signature are registered under the
						// product id before startDownload runs.
						ComicDownloader.getInstance().addPurchaseData(comic.storeproductid, new String[]{purchase.getOriginalJson(), purchase.getSignature()});
						startDownload();
					}
				}
			});
		} else if(!comic.price.equals("0")) {
			mHolder.mPriceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!downloader.isDownloading(comic.storeproductid) && !downloader.isWaiting(comic.storeproductid)) {
						if(!downloader.immediateDownload()) {
							((Button) v).setText("WAIT");
						}
						
						// The cast below throws unless the context passed to the constructor is a
						// FragmentActivity. The billing result comes back to that activity under
						// request code 12345.
						final Intent intent = new Intent(context, BillingActivity.class);
						intent.putExtra("BILLING_ACTION", BillingActivity.ACTION_BUY);
						intent.putExtra("BILLING_SKU", comic.storeproductid);
						
						currentView = v;
						currentComic = comic;
						((FragmentActivity) context).startActivityForResult(intent, 12345);
					}
				}
			});
		}
		
		// With no cover URL, the spinner is hidden and the image keeps whatever background it
		// already had.
		if(comic.cover == null) {
			mHolder.mLoading.setVisibility(View.INVISIBLE);
		} else {
			mImageLoader.load(comic.cover, new ImageLoader.ImageLoaderListener() {
				@Override
				public void onImageLoaded(BitmapDrawable bitmap) {
					mHolder.mLoading.setVisibility(View.INVISIBLE);
					// A null bitmap shows black and leaves done unset, so the next bind still
					// cross-fades.
					if(bitmap == null) {
						mHolder.mImage.setBackgroundResource(R.drawable.black);
					} else {
						// The first loaded cover fades from the black layer to the cover over 300
						// ms and marks the position done.
						if(!done[position]) {
							Drawable[] layers = {blackBitmap, bitmap};
							TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
							
							mHolder.mImage.setBackgroundDrawable(transitionDrawable);
							
							transitionDrawable.startTransition(300);
							
							done[position] = true;
						} else {
							mHolder.mImage.setBackgroundDrawable(bitmap);
						}
					}
				}
	
				@Override
				public void onExceptionOccurred(Exception e) {
					e.printStackTrace();
				}
			});
		}
		
		// The title and series name are parsed as HTML, while the editor name is set as plain
		// text.
		mHolder.mComicTitle.setText(Html.fromHtml(comic.title));
		mHolder.mComicNumber.setText(Html.fromHtml(comic.serie.serie_name));
		mHolder.mComicEditor.setText(comic.editor.editor_name);

		// The row fades in on every bind until a cover for this position has been shown. Rows with
		// no cover, or with a failed cover, fade each time.
		if(!done[position]) {
			Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(300);
			view.startAnimation(fadeInAnimation);
		}
		
		return view;
	}

	@Override
	public int getCount() {
		return this.mComics != null ? this.mComics.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.mComics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
