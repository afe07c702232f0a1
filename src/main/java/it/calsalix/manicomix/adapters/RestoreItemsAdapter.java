/*
 * Lists comics that can be restored, recycling row views through convertView and loading each
 * cover asynchronously with a cached image loader. The first time a cover appears it fades in from
 * black. After that, the bitmap is set directly. Each price button is tagged with its comic's
 * storeproductid, so update, called through the downloader's observer registration, and
 * enableStatusButton can find the buttons for a product and change them. Selected rows are tracked
 * as Comic objects. Per-position arrays come from setList and must exist before getView runs.
 */
package it.calsalix.manicomix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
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
import it.calsalix.manicomix.activities.RestoreItemsActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.ImageLoader;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.utils.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class RestoreItemsAdapter extends ComicAdapter{
	private Context context;
	private List<Comic> comics;
	private ProgressBar[] mLoading;
	private ProgressBar[] mButtonProgressbar;
	private ImageView[] mImage;
	private Button[] mPriceButton;
	private TextView mComicTitle, mComicNumber, mComicEditor;
	private ImageLoader mImageLoader;
	private boolean[] done;
	private BitmapDrawable blackBitmap;
	public boolean canSelect=false;
	private boolean longClicked=false;
	List<Comic> selectedItems=new Vector<Comic>();

	public RestoreItemsAdapter(Context context, List<Comic> comics) {
		this.context = context;
		setList(comics);
		mImageLoader = CachedImageLoader.getCachedImageLoader(context);
		// Decoded once and reused as the black first layer of every fade-in.
		blackBitmap = new BitmapDrawable(context.getResources(),BitmapFactory.decodeResource(context.getResources(), R.drawable.black));
		ComicDownloader.getInstance().observe(this);
	}

	/**
	 * Every stored button tagged with the given id is made visible. Positions not yet shown hold
	 * null and are skipped.
	 */
	public void enableStatusButton(String storeProductId){
		for(Button button : mPriceButton){
			if(button != null && button.getTag() != null){
				if(button.getTag().equals(storeProductId)){
					button.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void update(String pId){
		if(mPriceButton != null){
			for(int i = 0; i < mPriceButton.length ; i++){
				Button priceButton = mPriceButton[i];
				if(priceButton != null && priceButton.getTag() != null){
					if(priceButton.getTag().equals(pId)){
						priceButton.setText(ComicDownloader.getInstance().currentMessage);
						priceButton.postInvalidate();
						priceButton.invalidate();
					}
				}
			}
		}
	}

	/**
	 * A linear scan keeps the last comic with a matching id and removes it by object. It does not
	 * notify the list or shrink the per-position arrays, so callers refresh the view themselves.
	 */
	public void removeItem(String storeProductId){
		Comic del = null;
		for(Comic comic:comics){
			if(comic.storeproductid.equals(storeProductId)){
				del = comic;
			}
		}	
		if(del != null){
			comics.remove(del);
		}
	}

	/**
	 * Unlike the library adapter, there are no row or container arrays here, because rows are
	 * recycled.
	 */
	public void setList(List<Comic> comics){
		if(comics!=null && comics.size()>0){
			this.comics = comics;
			mLoading = new ProgressBar[comics.size()];
			mButtonProgressbar = new ProgressBar[comics.size()];
			mImage = new ImageView[comics.size()];
			mPriceButton = new Button[comics.size()];
			done = new boolean[comics.size()];
			Arrays.fill(done,false);
		}else{
			this.comics = new Vector<Comic>();
		}
		selectedItems=new Vector<Comic>();
	}
	public List<Comic> getSelectedItems(){
		return selectedItems;
	}
	
	public void resetSelected(){
		selectedItems.clear();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Pair<ImageView,Bitmap> pair = (Pair<ImageView, Bitmap>)msg.obj;
			pair.first.setVisibility(View.VISIBLE);
			pair.first.setImageBitmap(pair.second);
			done[msg.arg1] = true;
			notifyDataSetChanged();
		}

	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int dipPadding = Util.convertDiptoPix(context,10);
		View row = convertView;
		if(row == null) {
			row = inflater.inflate(R.layout.comic_store_element, null);
		}
		FontsManager fontsManager = FontsManager.getInstance();
		final Comic comic = comics.get(position);
		// The container is local to this row, so the listeners below capture the row they were
		// created for.
		final RelativeLayout mainContainer=(RelativeLayout) row.findViewById(R.id.mainContainer);
		final Button detailButton = (Button)row.findViewById(R.id.detail_button);
		detailButton.setOnLongClickListener(new View.OnLongClickListener() {

			
			// Unlike the library adapter, a long click adds to the current selection without
			// clearing it.
			public boolean onLongClick(View v) {
				canSelect=true;
				((RestoreItemsActivity)context).onLongClick(v);
				selectedItems.add(comic);
				mainContainer.setBackgroundResource(R.drawable.comic_box_selectable);
				mainContainer.setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
				notifyDataSetChanged();
				return true;
			}
		});
		// A recycled row takes the background of the comic it now shows.
		if(! canSelect || !selectedItems.contains(comic)){
			mainContainer.setBackgroundResource(R.drawable.comic_box);
		} else {
			mainContainer.setBackgroundResource(R.drawable.comic_box_selectable);
		}
		mainContainer.setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
		detailButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				if(longClicked || ((RestoreItemsActivity)context).mActionMode != null){
					// Membership and removal go through Comic.equals.
					if(selectedItems.contains(comic)){
						selectedItems.remove(comic);
						mainContainer.setBackgroundResource(R.drawable.comic_box);
					}else{
						selectedItems.add(comic);
						mainContainer.setBackgroundResource(R.drawable.comic_box_selectable);
					}
					mainContainer.setPadding(dipPadding,dipPadding,dipPadding,dipPadding);
				}else{
					Intent detailIntent = new Intent(context,ComicDetailActivity.class);
					detailIntent.putExtra("storeproductid",comic.storeproductid);
					detailIntent.putExtra("comicTitle",comic.title);
					detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(detailIntent);
				}
			}
		});
		mLoading[position] = (ProgressBar) row.findViewById(R.id.progressBar);
		mButtonProgressbar[position] = (ProgressBar) row.findViewById(R.id.priceButtonProgressBar);
		mImage[position] = (ImageView) row.findViewById(R.id.imageView);
		mPriceButton[position] = (Button) row.findViewById(R.id.priceButton);
		mPriceButton[position].setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));
		// The button shows while the downloader reports this comic as downloading. Otherwise it is
		// hidden and its text preset to "DOWNLOADING".
		if(ComicDownloader.getInstance().isDownloading(comic.storeproductid))
			mPriceButton[position].setVisibility(View.VISIBLE);
		else{
			mPriceButton[position].setText("DOWNLOADING");
			mPriceButton[position].setVisibility(View.INVISIBLE);
		}
		// Retagging on each bind keeps the lookups in update and enableStatusButton pointing at
		// the comic this row now shows.
		mPriceButton[position].setTag(comic.storeproductid);
		mComicTitle = (TextView) row.findViewById(R.id.comic_title);
		mComicTitle.setTypeface(fontsManager.getTypeFace(FontsManager.REGULAR));
		mComicNumber = (TextView) row.findViewById(R.id.comic_number);
		mComicNumber.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		mComicEditor = (TextView) row.findViewById(R.id.comic_editor);
		mComicEditor.setTypeface(fontsManager.getTypeFace(FontsManager.THIN));
		// With no cover, the spinner is hidden and the image of a recycled row is cleared.
		if(comic.cover == null){
			mLoading[position].setVisibility(View.INVISIBLE);
			mImage[position].setImageDrawable(null);
		}else{
			// The listener writes to whatever view is stored for this position when the image
			// arrives.
			mImageLoader.load(comic.cover, new ImageLoader.ImageLoaderListener() {

				@Override
				public void onImageLoaded(BitmapDrawable bitmap) {
					mLoading[position].setVisibility(View.INVISIBLE);
					// A null bitmap leaves a black background in place of the cover.
					if(bitmap == null){
						mImage[position].setBackgroundResource(R.drawable.black);
					}else if(! done[position]){
						// fade in from black the first time the cover is shown
						Drawable [] layers = {blackBitmap, bitmap};
						TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
						mImage[position].setBackgroundDrawable(transitionDrawable);
						// The cross-fade from black to the cover lasts 500 ms.
						transitionDrawable.startTransition(500);
						done[position] = true;
					}else{
						mImage[position].setBackgroundDrawable(bitmap);
					}
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					e.printStackTrace();
				}
			});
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
		// Positions serve as ids, so ids shift after removeItem.
		return position;
	}
}
