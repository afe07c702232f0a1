/*
 * Builds one list row per comic for a wishlist: cover, title, series, editor and a price button
 * whose label and click action follow the comic's state. Each position keeps its own holder and
 * view for the adapter's lifetime, so the download callbacks can find a row's price button by
 * position. The adapter registers itself with the shared ComicDownloader when it is built;
 * `update(String)` then posts the downloader's current message to the matching row through a
 * Handler. Purchase state comes from SessionManager entries, and the `done` flags make sure the
 * cover fade runs only once per row.
 */
package it.calsalix.manicomix.adapters;

import android.content.Context;
import android.content.Intent;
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

public class WishlistAdapter extends ComicAdapter{

	private Context 				context;
	/**
	 * One slot per comic position, filled on the first `getView` for that position; a null slot
	 * means the row has not been built yet.
	 */
	private ViewHolder[]			holder;
	/**
	 * Set once a row's cover has shown its black-to-cover transition; later binds show the bitmap
	 * directly and skip the row fade-in.
	 */
	private boolean[]				done;

	private ImageLoader				mImageLoader;
	private final List<Comic>		comics;
	private BitmapDrawable blackBitmap;


	/**
	 * Constructor
	 * 
	 * @param _context
	 * @param comics
	 */
	public WishlistAdapter(Context _context, List<Comic> comics) {
		// Both arrays are sized from the list at construction, so a null list gives zero-length
		// arrays and `getCount` returns 0.
		this.context = _context;
		this.comics = comics;
		int size = 0;
		if(comics != null) size = comics.size();
		holder	= new ViewHolder[size];
		Arrays.fill(holder, null);
		done = new boolean[size];
		Arrays.fill(done, false);
		this.mImageLoader = CachedImageLoader.getCachedImageLoader(context);
		blackBitmap = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.black));
		// Registers this adapter so the downloader can call both `update` methods as progress
		// changes.
		ComicDownloader.getInstance().observe(this);
	}


	@Override
	public int getCount() {
		return comics != null ? comics.size() : 0;
	}

	/**
	 * Holder dei layout
	 * 
	 * 
	 */
	private class ViewHolder{
		public Button				mDetailButton;
		public ProgressBar			mLoading;
		public ImageView			mImage;
		public Button				mPriceButton;
		public TextView				mComicTitle;
		public TextView				mComicNumber;
		public TextView				mComicEditor;

		public View					convertView;
		public Comic				comic;
		public int position;

	}

	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the adapter, and
	 * text changes run there. `arg1` carries the row position and `obj` the label text.
	 */
	private Handler refreshHandler = 
			new Handler() {
			public void handleMessage(Message msg) {
				Button v = holder[msg.arg1].mPriceButton;
				String text = (String) msg.obj;
				v.setText(text);
				v.postInvalidate();			
			}
	};

	
	@Override
	public void update(String pId)
	{
		// Sends a message only for the first built row whose comic has this product id. Rows not
		// yet built are skipped, so they pick up the downloader state on their next `getView`.
		for(ViewHolder b : holder)
		{
			if(b == null) continue;
			if(b.comic.storeproductid.equals(pId))
			{
				Message msg = new Message();
				msg.obj = ComicDownloader.getInstance().currentMessage;
				msg.arg1 = b.position;
				refreshHandler.sendMessage(msg);
				break;
			}
		}
	}

	
	@Override
	public void update(int start, int count)
	{
		try{
		// The loop covers start to start+count-1: start 2, count 3 touches positions 2, 3 and 4.
		// A position with no holder yet throws, is only printed, and the rest still run.
		for(int i = start; i < start + count; i++)
			try
			{
				Button b = holder[i].mPriceButton;
				if(b != null)
				{
					b.postInvalidate();	
					b.invalidate();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	@Override
	public Object getItem(int position) {
		return comics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}
	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// `convertView` is never used. A row is inflated once per position and cached, so `update`
		// can still reach its button after scrolling.
		View v;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* Estraggo i dati della lista e istanzio un holder dove scriverci */ 
		if (holder[position] == null) {
			v  = inflater.inflate(R.layout.comic_store_element, null);
			ViewHolder holder = new ViewHolder();

			holder.mDetailButton	= (Button)v.findViewById(R.id.detail_button);
			holder.mLoading			= (ProgressBar)v.findViewById(R.id.progressBar);
			holder.mImage			= (ImageView)v.findViewById(R.id.imageView);
			holder.mPriceButton		= (Button)v.findViewById(R.id.priceButton);
			holder.mComicTitle		= (TextView)v.findViewById(R.id.comic_title);
			holder.mComicNumber		= (TextView)v.findViewById(R.id.comic_number);
			holder.mComicEditor		= (TextView)v.findViewById(R.id.comic_editor);
			holder.convertView = v;
			holder.comic = comics.get(position);
			holder.position = position;

			v.setTag(holder);
			this.holder[position] = holder;

		}
		else
		{
			// Rebinding an existing row sets its listeners and labels again on the same view.
			v = this.holder[position].convertView;
		}

		final ViewHolder viewHolder = this.holder[position];	
		final Comic comic = viewHolder.comic;

		FontsManager fontsManager = FontsManager.getInstance();

		viewHolder.mDetailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent comicDetail = new Intent(context, ComicDetailActivity.class);
				comicDetail.putExtra("storeproductid", comic.storeproductid);
				comicDetail.putExtra("comicTitle", comic.title);
				// SINGLE_TOP avoids stacking a second detail screen when one is already on top.
				comicDetail.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				context.startActivity(comicDetail);
			}
		});

		// The tag holds the trimmed product id, while the comparisons in this class use the
		// untrimmed id.
		viewHolder.mPriceButton.setTag(comic.storeproductid.trim());
		viewHolder.mPriceButton.setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));

		viewHolder.mComicTitle.setTypeface(fontsManager.getTypeFace(FontsManager.REGULAR));
		viewHolder.mComicNumber.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		viewHolder.mComicEditor.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));


		viewHolder.mLoading.setVisibility(View.VISIBLE);

		// Later checks override this label in order: PURCHASED if owned, then READ if the id is in
		// the session's product id string, then the downloader's message or WAIT. For example, an
		// owned comic that is also listed in `productIds` ends as READ.
		String price;
		if (comic.price.equals("0"))
			price = "FREE";
		else
			price = "&euro;&nbsp;"+comic.price;

		SessionManager mStateContainer = SessionManager.getInstance();
		/* Owned comics map */
		Map<String, Purchase> purchased =  (Map<String, Purchase>) mStateContainer.getState("ownedComics");
		if (purchased != null && purchased.containsKey(comic.storeproductid)) {
			price = "PURCHASED";
		}

		String productIds = (String) mStateContainer.getState("productIds");
		if (Util.containsProductId(productIds, comic.storeproductid)) {
			price = "READ";
		}

		final ComicDownloader downloader = ComicDownloader.getInstance(); 

		if(downloader.isDownloading(comic.storeproductid))
			price = downloader.currentMessage;
		else if(downloader.isWaiting(comic.storeproductid)) price = "WAIT";

		// The label is parsed as HTML so the entities render; price "2.99" shows as a euro sign, a
		// non-breaking space and 2.99.
		viewHolder.mPriceButton.setText(Html.fromHtml(price));

		if (price.equals("READ")) {
			viewHolder.mPriceButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View view) {
					// Reads the stored library record for this product id and hands its pages,
					// path, title and row id to the reader.
					ComicDetail comicDetail = Util.getLibraryItem(context, comic.storeproductid);
					Intent intent = new Intent(context, ComicReaderActivity.class);
					intent.putExtra("comic_url", comicDetail.pages);
					intent.putExtra("comic_path", comicDetail.path);
					intent.putExtra("comic_title", comicDetail.title);
					intent.putExtra("comic_id", comicDetail._id);
					context.startActivity(intent);
				}
			});
		}
		else if (price.equals("FREE")) {
			viewHolder.mPriceButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View view) {

					// A click while the comic is already downloading or queued does nothing, so a
					// comic cannot be queued twice.
					if(downloader.isDownloading(comic.storeproductid) || downloader.isWaiting(comic.storeproductid)) return;

					if(downloader.immediateDownload())
						((Button)view).setText("DOWNLOADING");
					else
						((Button)view).setText("WAIT");
					downloader.enqueue(comic);

				}
			});
		}
		else if (price.equals("PURCHASED")) {
			viewHolder.mPriceButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View view) {

					if(downloader.isDownloading(comic.storeproductid) || downloader.isWaiting(comic.storeproductid)) return;

					if(downloader.immediateDownload())
						((Button)view).setText("DOWNLOADING");
					else
						((Button)view).setText("WAIT");
					currentView = view;
					currentComic = comic;
					// The purchase's original JSON and signature are stored with the downloader
					// under the product id before `startDownload` is called.
					Purchase purchase = purchased.get(comic.storeproductid);
					
					ComicDownloader.getInstance().addPurchaseData(comic.storeproductid, new String[]{purchase.getOriginalJson(), purchase.getSignature()});
					startDownload();

				}
			});
		}
		else if (!comic.price.equals("0")) {
			viewHolder.mPriceButton.setOnClickListener( new View.OnClickListener() {

				public void onClick(View view) {

					if(downloader.isDownloading(comic.storeproductid) || downloader.isWaiting(comic.storeproductid)) return;

					if(!downloader.immediateDownload())
						((Button)view).setText("WAIT");

					// The buy flow runs in BillingActivity, started through the hosting activity
					// with request code 12345. This cast requires the adapter's context to be a
					// FragmentActivity.
					Intent i = new Intent(context, BillingActivity.class);
					i.putExtra("BILLING_ACTION", BillingActivity.ACTION_BUY);
					i.putExtra("BILLING_SKU", comic.storeproductid);
					currentView = view;
					currentComic = comic;


					((FragmentActivity)context).startActivityForResult(i, 12345);

				}
			});
		}

		if (comic.cover == null) {
			// With no cover URL the spinner is hidden and the image keeps whatever background it
			// has.
			viewHolder.mLoading.setVisibility(View.INVISIBLE);
		} else {
			mImageLoader.load(comic.cover, new ImageLoader.ImageLoaderListener() {

				@Override
				public void onImageLoaded(BitmapDrawable bitmap) {
					viewHolder.mLoading.setVisibility(View.INVISIBLE);
					if(bitmap == null) 
						viewHolder.mImage.setBackgroundResource(R.drawable.black);
					else {
						// The first cover to load cross-fades from the black drawable over 300 ms;
						// a null bitmap gives a plain black background instead.
						if(!done[position]){
							Drawable[] backgrounds = new Drawable[2];

							backgrounds[0] = blackBitmap;
							backgrounds[1] = bitmap;

							TransitionDrawable td = new TransitionDrawable(backgrounds);

							viewHolder.mImage.setBackgroundDrawable(td);
							td.startTransition(300);
							done[position] = true;
						} else {
							viewHolder.mImage.setBackgroundDrawable(bitmap);
						}

					}
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					e.printStackTrace();
				}

			});
		}


		viewHolder.mComicTitle.setText(Html.fromHtml(comic.title));
		viewHolder.mComicNumber.setText(Html.fromHtml(comic.serie.serie_name));
		viewHolder.mComicEditor.setText(comic.editor.editor_name);


		// The row fades in on every bind until its cover has loaded once.
		if(!done[position])
		{
			Animation anim = new AlphaAnimation(0.0f, 1.0f); 
			anim.setDuration(300); //You can manage the blinking time with this parameter
			v.startAnimation(anim);

		}
		return v;
		
	}
}
