/*
 * Builds the rows of a store list that mixes Comic entries and Box banners, inflating one layout
 * per position and keeping the resulting ViewHolder in an array indexed by position, so each row
 * is built once and then reused. For a comic, getView picks the price-button label from the list
 * price, the owned-purchases map and library ids held in SessionManager, and ComicDownloader's
 * state. It then wires the button to reading, free download, download of a purchase or the billing
 * screen. For a box, a click opens a URL or a comic, editor, serie or search screen. Images load
 * asynchronously, the done array records which positions have already shown their fade-in, and the
 * two update methods refresh price buttons from outside getView.
 */
package it.calsalix.manicomix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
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
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.ImageLoader;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Box;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.MemCache;
import it.calsalix.manicomix.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ComicStorePhoneAdapter extends ComicAdapter{
	
	/**
	 * Items are cast to Comic when they are one; every other item is treated as a Box in getView.
	 */
	private final List<Object> objects;
	/**
	 * One flag per position, set once that position's image has been shown; while it is false the
	 * image cross-fades from black and the row fades in, and afterwards the image is set directly.
	 */
	private boolean[] done;
	/**
	 * Row cache indexed by position, filled lazily in getView and scanned by both update methods,
	 * so a position that was never built has a null entry.
	 */
	private ViewHolder holder[];
	private ImageLoader mImageLoader;
	private ImageLoader boxImageLoader;
	private Context context;
	/**
	 * Memory cache of box images already scaled to screen width, keyed by the box's image URL.
	 */
	private Cache<Bitmap> cache;
	/**
	 * Black drawable used as the starting layer of cover and box image cross-fades.
	 */
	private BitmapDrawable blackBitmap;
	
	/**
	 * Both arrays are sized from the list at construction; a null list gives zero-length arrays,
	 * and getCount then returns 0.
	 */
	public ComicStorePhoneAdapter(Context _context, List<Object> objects) {
		super();
        this.context = _context;
        this.objects = objects;
        int size = 0;
        if (objects != null)
        	size = objects.size();
        done = new boolean[size];
        Arrays.fill(done, false);
        holder = new ViewHolder[size];
        Arrays.fill(holder, null);
        mImageLoader = CachedImageLoader.getCachedImageLoader(this.context);
        boxImageLoader = CachedImageLoader.getCachedImageLoader(this.context);
        cache = MemCache.getInstance();
        blackBitmap = new BitmapDrawable(context.getResources(), 
        		BitmapFactory.decodeResource(context.getResources(), R.drawable.black));
    }

	@Override
	public int getCount() {
        return ((objects != null) ? objects.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views of one row plus the item and position it was built for; for box rows only convertView,
     * object and position are set at creation, and mLoading and mImage are looked up later in
     * getView.
     */
    private class ViewHolder {
    	public View convertView;
    	public Button mDetailButton;
        public ImageView mImage;
        public ProgressBar mLoading;
        public Button mPriceButton;
        public TextView mComicTitle;
        public TextView mComicNumber;
        public TextView mComicEditor;
        public Object object;
        public int position;
    }
	
	/**
	 * Handler bound to the thread that created the adapter; each message carries a row position in
	 * arg1 and the new button label in obj.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			Button button = holder[msg.arg1].mPriceButton;
			String text = (String) msg.obj;
			button.setText(text);
			button.postInvalidate();
		}
	};

	@Override
	public void update(String pId) {
		for(ViewHolder h : holder) {
			if (h==null) continue;
			if (h.object instanceof Comic) {
				Comic c = (Comic) h.object;
				if (c.storeproductid.equals(pId)) {
					Message msg = new Message();
					msg.obj = ComicDownloader.getInstance().currentMessage;
					msg.arg1 = h.position;
					refreshHandler.sendMessage(msg);
					return;
				}
			}
		}
	}
	

	@Override
	public void update(int pos, int length) {
		int end = pos+length;
		for(int i=pos; i<end; i++) {
			try {
				Button b = holder[i].mPriceButton;
				if (b!=null) {
					b.postInvalidate();
					b.invalidate();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder h = null;
		
		if (holder[position] == null) {
			
			h = new ViewHolder();
			if (objects.get(position) instanceof Comic) {
				row = inflater.inflate(R.layout.comic_store_element, null);
				
				h.mDetailButton = (Button) row.findViewById(R.id.detail_button);
				h.mLoading = (ProgressBar) row.findViewById(R.id.progressBar);
				h.mImage = (ImageView) row.findViewById(R.id.imageView);
				h.mPriceButton = (Button) row.findViewById(R.id.priceButton);
				h.mComicTitle = (TextView) row.findViewById(R.id.comic_title);
				h.mComicNumber = (TextView) row.findViewById(R.id.comic_number);
				h.mComicEditor = (TextView) row.findViewById(R.id.comic_editor);
				h.convertView = row;
			}
			else {
				row = inflater.inflate(R.layout.box_store_element, null);
				h.convertView = row;
			}
			h.object = objects.get(position);
			h.position = position;
			// The holder is attached as the row tag and stored in the array before binding, so the
			// code below reads the same holder on both paths.
			row.setTag(h);
			holder[position] = h;
			
		} else {
			row = holder[position].convertView;
		}
			
		h = holder[position];
		
		FontsManager fm = FontsManager.getInstance();
		
		if (h.object instanceof Comic) {
			
			final Comic comic = (Comic) h.object;
			
			h.mDetailButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Launch detail activity
					Intent i = new Intent(context, ComicDetailActivity.class);
				    i.putExtra("storeproductid", comic.storeproductid); 
				    i.putExtra("comicTitle", comic.title);
				    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			});
			
			h.mPriceButton.setTag(comic.storeproductid.trim());
			
			h.mPriceButton.setTypeface(fm.getTypeFace(FontsManager.BLACK));
			h.mComicTitle.setTypeface(fm.getTypeFace(FontsManager.REGULAR));
			h.mComicNumber.setTypeface(fm.getTypeFace(FontsManager.THIN));
			h.mComicEditor.setTypeface(fm.getTypeFace(FontsManager.THIN));
			
			h.mLoading.setVisibility(View.VISIBLE);
				
	        // Each later check overrides the earlier ones. A price of "0" gives FREE, and a paid
	        // price is built as HTML (euro entity plus non-breaking space) that Html.fromHtml
	        // renders. A comic that is owned and also in the library shows READ, but if it is
	        // downloading the downloader's current message wins, and a queued one shows WAIT.
	        String price;
			if (comic.price.equals("0")) 
				price = "FREE";
			else
				price = "&euro;&nbsp;"+comic.price;
			
			SessionManager mStateContainer =  SessionManager.getInstance();
			
			@SuppressWarnings("unchecked")
			final
			Map<String, Purchase> purchased = (Map<String, Purchase>) mStateContainer.getState("ownedComics");
			// A missing ownedComics map leaves the label unchanged.
			if ((purchased!=null) && (purchased.containsKey(comic.storeproductid)))
				price = "PURCHASED";
			
			// Controlla che non sia nella libreria
			String productIds = (String)mStateContainer.getState("productIds");
			if (Util.containsProductId(productIds, comic.storeproductid))
				price = "READ";
			
			final
			ComicDownloader downloader = ComicDownloader.getInstance();
			
			if (downloader.isDownloading(comic.storeproductid))
				price = downloader.currentMessage;
			else if (downloader.isWaiting(comic.storeproductid))
				price = "WAIT";
			
	        h.mPriceButton.setText(Html.fromHtml(price));
	        
	        // Exactly one listener is assigned for READ, FREE or PURCHASED, and otherwise only for
	        // a non-zero list price; a free comic labelled with a download message or WAIT matches
	        // no branch and keeps whatever listener its button already had.
	        if (price.equals("READ")) {
	        
	        	h.mPriceButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Launch reader
						ComicDetail detail = Util.getLibraryItem(context, comic.storeproductid);
						Intent mReaderIntent = new Intent(context, ComicReaderActivity.class);
						mReaderIntent.putExtra("comic_url", detail.pages);
						mReaderIntent.putExtra("comic_path", detail.path);
						mReaderIntent.putExtra("comic_title", detail.title);
						mReaderIntent.putExtra("comic_id", detail._id);
						context.startActivity(mReaderIntent);
					}
				});
	        
	        }
	        
	        else if (price.equals("FREE")) {
	        	
	        	h.mPriceButton.setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					
					// Clicks while this comic is downloading or queued are ignored, so it is not
					// enqueued twice.
					if (downloader.isDownloading(comic.storeproductid) ||
							downloader.isWaiting(comic.storeproductid))
						return;
					
					// The label shows whether the downloader starts at once (DOWNLOADING) or
					// queues the comic (WAIT), and it is set before the comic is enqueued.
					if (downloader.immediateDownload())
						((Button)v).setText("DOWNLOADING");
					else
						((Button)v).setText("WAIT");
						
					downloader.enqueue(comic);
				}
			});
	        
	        } else if (price.equals("PURCHASED")) {
	        	
	        	h.mPriceButton.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			if (downloader.isDownloading(comic.storeproductid) ||
								downloader.isWaiting(comic.storeproductid))
	    					return;
	        			
	        			if (downloader.immediateDownload())
							((Button)v).setText("DOWNLOADING");
						else
							((Button)v).setText("WAIT");
	        			
	        			// The button and comic go into the inherited fields, and the purchase's
	        			// original JSON and signature are registered with the downloader before
	        			// startDownload is called.
	        			currentView = v;
						currentComic = comic;
		        		// The purchased map is non-null here, because the PURCHASED label is only
		        		// set when it contains this id.
		        		Purchase p = purchased.get(comic.storeproductid);
		        		ComicDownloader.getInstance().addPurchaseData(comic.storeproductid,
		        				new String[] {p.getOriginalJson(), p.getSignature()});
		        		startDownload();
	        		}
	        	});
	        	
	        } else if (!comic.price.equals("0")) {
	        	
	        	// A paid comic that is not owned, read, downloading or queued opens
	        	// BillingActivity to buy its SKU.
	        	h.mPriceButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (downloader.isDownloading(comic.storeproductid) ||
								downloader.isWaiting(comic.storeproductid))
							return;
						
						if (!downloader.immediateDownload())
							((Button)v).setText("WAIT");
						
						Intent intent = new Intent(context, BillingActivity.class);
						intent.putExtra("BILLING_ACTION", BillingActivity.ACTION_BUY);
						intent.putExtra("BILLING_SKU", comic.storeproductid);
						
						// The button and comic are stored before the billing screen starts; its
						// result returns to the activity with request code 12345, and the cast
						// requires the context to be a FragmentActivity.
						currentView = v;
						currentComic = comic;
						((FragmentActivity)context).startActivityForResult(intent, 12345);
					}
				});
	        	
	        }
	        
	        // Without a cover URL the spinner is hidden and no image is requested.
	        if (comic.cover == null)
	        	h.mLoading.setVisibility(View.INVISIBLE);
	        else
	        	{
	        	final ViewHolder elementHolder = h;
	        		
	        	mImageLoader.load(comic.cover, new ImageLoader.ImageLoaderListener() {
		        		
		        		@Override
		        		public void onImageLoaded(BitmapDrawable bitmap) {
		        			elementHolder.mLoading.setVisibility(View.INVISIBLE);
		        			if (bitmap == null)
		        				elementHolder.mImage.setBackgroundResource(R.drawable.black);
		        			else {
		        				// The first display of this position cross-fades from black to the
		        				// cover over 300 ms and marks the position done; later loads, such
		        				// as when the row is bound again, set the bitmap directly with no
		        				// animation.
		        				if (!done[position]) {
		        					Drawable[] layers = new Drawable[2];
		        					layers[0] = blackBitmap;
		        					layers[1] = bitmap;
		        					TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
		        					elementHolder.mImage.setBackgroundDrawable(transitionDrawable);
		        					transitionDrawable.startTransition(300);
		        					done[position] = true;
		        				}
		        				else
		        					elementHolder.mImage.setBackgroundDrawable(bitmap);
		        			}
		        		}

		        		@Override
		        		public void onExceptionOccurred(Exception exception) {
		        			exception.printStackTrace();
		        		}
		        	});
	        	}
	        
	        
	        h.mComicTitle.setText(Html.fromHtml(comic.title));
	        h.mComicNumber.setText(Html.fromHtml(comic.serie.serie_name));
	        h.mComicEditor.setText(comic.editor.editor_name);
	        
	        // Because done is set in the image callback, a row whose image has not arrived yet
	        // fades in again on each bind.
	        if (!done[position]) {
				Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setDuration(300);
				row.startAnimation(fadeInAnimation);
			}
			
		} else {
			
			final Box box = (Box) h.object;
			
			// Box rows look up their spinner and image on every bind because their holder was
			// created without them.
			h.mLoading = (ProgressBar) row.findViewById(R.id.progressBar);
			h.mImage = (ImageView) row.findViewById(R.id.imageView);
			h.mImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// box_type selects the destination, and an unmatched type does nothing.
					if (box.box_type.equals("url")) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(box.box_url));
						context.startActivity(myIntent);
					}
					
					else if (box.box_type.equals("comic")) {
						// Launch detail activity
						Intent i = new Intent(context, ComicDetailActivity.class);
					    i.putExtra("storeproductid", box.box_filter_ID);  
					    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					
					else if (box.box_type.equals("editor")) {
						Intent mainIntent = new Intent (context, EditorDetailActivity.class);
						mainIntent.putExtra("editorId", box.box_filter_ID);
						context.startActivity(mainIntent);
					}
					
					else if (box.box_type.equals("serie")) {
						Intent mainIntent = new Intent (context, SerieDetailActivity.class);
						mainIntent.putExtra("serieId", box.box_filter_ID);
						context.startActivity(mainIntent);
					}
					
					else if (box.box_type.equals("search")) {
						Intent mainIntent = new Intent (context, MainActivity.class);
						SessionManager mSessionManager = SessionManager.getInstance();
								
						// Stores selectedFragment 3 in the session and fills the SearchCacher
						// selection before MainActivity is started.
						mSessionManager.addState("selectedFragment", 3);
							    
						SearchCacher cacher = SearchCacher.getInstance();
						cacher.selectedType = box.box_filter_type;
						cacher.selectedId = box.box_filter_ID;
						// selectedPosition defaults to 2 and is replaced by 3 for tag, 0 for
						// genres and 1 for authors, so a box_filter_type of "genres" yields 0;
						// selectedValue is reset to -1.
						cacher.selectedPosition = 2;
						
						if (cacher.selectedType.equals("tag")) 
							cacher.selectedPosition = 3;
						if (cacher.selectedType.equals("genres")) 
							cacher.selectedPosition = 0;
						if (cacher.selectedType.equals("authors")) 
							cacher.selectedPosition = 1;
						cacher.selectedValue = -1;
						
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						context.startActivity(mainIntent);
						
					}
					
				}
			});
			
			final ViewHolder elementHolder = h;
			
			// A cached image is already screen-width, so it is shown at once through a transition
			// whose two layers are the same bitmap, started with 0 ms, and the position is marked
			// done before the fade-in check below.
			if (cache.contains(box.image_url)) {
				h.mLoading.setVisibility(View.GONE);
				h.mImage.setVisibility(View.VISIBLE);
				Drawable[] layers = new Drawable[2];
				layers[0] = new BitmapDrawable(context.getResources(), cache.load(box.image_url));
				layers[1] = layers[0];
				TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
				h.mImage.setBackgroundDrawable(transitionDrawable);
				transitionDrawable.startTransition(0);
				done[position] = true;
			} else {
				boxImageLoader.load(box.image_url, new ImageLoader.ImageLoaderListener() {

					@Override
					public void onImageLoaded(BitmapDrawable bitmapDrawable) {
					    Bitmap bitmap = null;
						if (bitmapDrawable != null)
						    bitmap = bitmapDrawable.getBitmap();
						
						elementHolder.mLoading.setVisibility(View.GONE);
						elementHolder.mImage.setVisibility(View.VISIBLE);
						if (bitmap == null) {
							elementHolder.mImage.setImageResource(R.drawable.black);
						} else {
						    // Scale the image to the screen width
						    int[] dims = Util.getScreenDimensions(context);
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							// The scale factor matches screen width while keeping the aspect
							// ratio: on a 1080-pixel-wide screen a 540x300 image gives k = 2.0 and
							// a 1080x600 result.
							float k = (float)dims[0] / width; 
							Bitmap resized = Bitmap.createScaledBitmap(bitmap,
									(int)(width*k), (int)(height*k), true);
							// The scaled bitmap is cached under the original URL, so the next bind
							// of this box takes the cached branch above.
							cache.save(box.image_url, resized);
							Drawable[] layers = new Drawable[2];
							layers[0] = blackBitmap;
							layers[1] = new BitmapDrawable(context.getResources(), resized);
							TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
							elementHolder.mImage.setBackgroundDrawable(transitionDrawable);
							transitionDrawable.startTransition(300);
							done[position] = true;
						}
					}

					@Override
					public void onExceptionOccurred(Exception exception) {
						exception.printStackTrace();
					}

				});
			}
			
			
			// Cached boxes have already been marked done at this point, so they appear without
			// fading.
			if (!done[position]) {
				Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				fadeInAnimation.setDuration(300);
				row.startAnimation(fadeInAnimation);
			}
		}

        return row;
    }
	
}
