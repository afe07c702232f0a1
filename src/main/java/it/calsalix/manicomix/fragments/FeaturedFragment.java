/*
 * Shows the featured store page: a grid of comics plus up to five banner images, and each banner
 * opens a target chosen by its box type. init either reuses the comics and boxes lists cached in
 * the SessionManager or starts a DownloadManager for the language-specific featured URL, with this
 * fragment as listener. postProcessDownload parses the response into the comics and boxes fields.
 * onFinishDownload never reads its result argument and binds only those fields, so they must
 * already be filled, either from the session in init or by postProcessDownload. The same session
 * keys are written again in onSaveInstanceState.
 */
package it.calsalix.manicomix.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.adapters.ComicStoreAdapter;
import it.calsalix.manicomix.customviews.CustomScrollView;
import it.calsalix.manicomix.customviews.ExpandableGridView;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.ImageLoader;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Box;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeaturedFragment extends BaseFragment implements
		DownloadManager.DownloadEventsListener, Serializable {

	/**
	 * Same value as the serialVersionUID in FeaturedPhoneFragment.
	 */
	private static final long serialVersionUID = 3830204025570096198L;

	private String TAG = "FeaturedFragment";

	private ExpandableGridView mGridView;
	private RelativeLayout bannerContainer;
	private ComicStoreAdapter mAdapter;
	private View rootView;
	private ProgressBar progressBar;
	/**
	 * Null until init reads the session or postProcessDownload parses a response; onFinishDownload
	 * binds this list to the grid.
	 */
	private List<Comic> comics = null;
	private List<Box> boxes = null;
	/**
	 * Banner slots, filled from boxes in this order: box 0 goes to mainBanner and box 4 to
	 * smallBanner2.
	 */
	private ImageView mainBanner, midBanner1, midBanner2, smallBanner1,
			smallBanner2;
	private ImageLoader mImageLoader;
	/**
	 * Placeholder shown in a banner when the image loader hands back a null drawable.
	 */
	private BitmapDrawable blackBitmap;
	private String url = "";

	public FeaturedFragment() {
		super();
		// The error path in onFinishDownload later moves lastAccess to just over
		// MainActivity.TIMEOUT in the past.
		this.lastAccess = 0;
	}

	public CustomScrollView scrollView;

	@Override
	public ComicAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void refreshContent() {
		// The adapter is null until onFinishDownload first builds it, so a refresh before then
		// does nothing.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Decoded each time the view is created; every banner callback uses this one bitmap as its
		// fallback.
		blackBitmap = new BitmapDrawable(getResources(), BitmapFactory
				.decodeResource(getResources(), R.drawable.black));
		rootView = inflater.inflate(R.layout.fragment_featured, container,
				false);

		mGridView = (ExpandableGridView) rootView
				.findViewById(R.id.featuredGridView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		bannerContainer = (RelativeLayout) rootView
				.findViewById(R.id.bannerContainer);
		scrollView = (CustomScrollView) rootView.findViewById(R.id.scrollView);
		// Stores the current vertical scroll offset in the view on each touch. Returning false
		// leaves the event to the scroll view's own handling.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				((CustomScrollView) v).setVScroll(v.getScrollY());
				return false;
			}
		});

		mainBanner = (ImageView) rootView.findViewById(R.id.mainBanner);
		midBanner1 = (ImageView) rootView.findViewById(R.id.midBanner1);
		midBanner2 = (ImageView) rootView.findViewById(R.id.midBanner2);
		smallBanner1 = (ImageView) rootView.findViewById(R.id.smallBanner1);
		smallBanner2 = (ImageView) rootView.findViewById(R.id.smallBanner2);
		background = (ImageView) rootView.findViewById(R.id.background);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);

		// Runs after every view is looked up, because init may call onFinishDownload at once, and
		// that method touches all of them.
		init(false);

		return rootView;
	}

	@Override
	public void init(boolean force) {
		// Only a forced reload switches to the loading look here; a normal first load keeps the
		// layout's defaults.
		if (force) {
			onPrepareDownload();
		}
		// Reuse the data cached in the session unless a reload is forced
		SessionManager stateContainer = SessionManager.getInstance();
		// Only comics decides whether the cache is used; boxes is taken from the session as
		// stored.
		boolean mustReload = true;
		if (stateContainer.contains("featuredComics")) {
			comics = (List<Comic>) stateContainer.getState("featuredComics");
			boxes = (List<Box>) stateContainer.getState("featuredBoxes");
			if (comics == null) {
				mustReload = true;
			} else {
				mustReload = false;
			}
		}
		// force overrides the cache check, so init(true) always downloads.
		if (force)
			mustReload = true;
		// Reload


		if (mustReload) {

			if (getString(R.string.url_profile).equals("demo"))
				url = getString(R.string.demo_url_featured);
			else
				url = getString(R.string.production_url_featured);
			// String.replace swaps every %s in the template for the store language code.
			url = url.replace("%s", Util.getStoreLanguage(getActivity()));

			// Each download gets its own DownloadManager with this fragment as its callback
			// listener.
			DownloadManager mDownloadManager = new DownloadManager(
					getActivity(), url, this);
			mDownloadManager.start();


		} else {
			// Don't reload
			onFinishDownload(null);
		}
	}

	@Override
	public void onPrepareDownload() {
		// onFinishDownload undoes each of these four changes.
		mGridView.setVisibility(View.INVISIBLE);
		bannerContainer.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		background.setImageResource(R.drawable.loader);
		mainLayout.setBackgroundColor(Color
				.parseColor(getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		try {
			mGridView.setVisibility(View.VISIBLE);
			bannerContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));

			Context context = getActivity();

			// The grid binds the comics field, not the result argument.
			mAdapter = new ComicStoreAdapter(context, comics);
			mGridView.setAdapter(mAdapter);

			mImageLoader = CachedImageLoader.getCachedImageLoader(context);

			// The loop stops once boxes runs out. For example, 3 boxes fill mainBanner, midBanner1
			// and midBanner2, and the two small banners keep their previous image and listener. A
			// null boxes list throws at size() and lands in the catch below.
			ImageView[] imageViews = { mainBanner, midBanner1, midBanner2,
					smallBanner1, smallBanner2 };
			int pos = 0;
			for (final ImageView tmpView : imageViews) {
				if (pos == boxes.size()) {
					break;
				}
				final Box box = boxes.get(pos);
				// box and imageUrl are final per-iteration copies, so each listener captures its
				// own banner's box; pos advances once per banner.
				final String imageUrl = boxes.get(pos++).image_url;
				tmpView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// box_type picks the target. A url box opens box_url through ACTION_VIEW.
						// Comic, editor and serie boxes open the matching detail screen with
						// box_filter_ID. A search box relaunches MainActivity. Any other type does
						// nothing.
						if (box.box_type.equals("url")) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse(box.box_url));
							context.startActivity(i);
						} else if (box.box_type.equals("comic")) {
							Intent detailIntent = new Intent(context,
									ComicDetailActivity.class);
							detailIntent.putExtra("storeproductid",
									box.box_filter_ID);
							// Only the comic target adds FLAG_ACTIVITY_NEW_TASK.
							detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(detailIntent);
						} else if (box.box_type.equals("editor")) {
							Intent detailIntent = new Intent(context,
									EditorDetailActivity.class);
							detailIntent.putExtra("editorId",
									box.box_filter_ID);
							context.startActivity(detailIntent);
						} else if (box.box_type.equals("serie")) {
							Intent detailIntent = new Intent(context,
									SerieDetailActivity.class);
							detailIntent.putExtra("serieId", box.box_filter_ID);
							context.startActivity(detailIntent);
						} else if (box.box_type.equals("search")) {
							final Intent intent = new Intent(getActivity(),
									MainActivity.class);
							SessionManager mSessionManager = SessionManager
									.getInstance();
							// The session entry and the SearchCacher fields are all set before
							// startActivity, so they are in place when MainActivity starts.
							mSessionManager.addState("selectedFragment", 3);
							SearchCacher cacher = SearchCacher.getInstance();

							cacher.selectedType = box.box_filter_type;
							cacher.selectedId = box.box_filter_ID;
							// selectedPosition defaults to 2 and is replaced by filter type: tag
							// gives 3, genres 0 and authors 1. For example, a box_filter_type of
							// genres ends with 0.
							cacher.selectedPosition = 2;
							if (cacher.selectedType.equals("tag")) {
								cacher.selectedPosition = 3;
							}
							if (cacher.selectedType.equals("genres")) {
								cacher.selectedPosition = 0;
							}
							if (cacher.selectedType.equals("authors")) {
								cacher.selectedPosition = 1;
							}
							cacher.selectedValue = -1;
							intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							// This branch starts the activity through the fragment; the other
							// branches use context.
							startActivity(intent);
						}
					}
				});

				// Loads through the shared cached loader. A null drawable shows blackBitmap
				// instead, and a load exception is only printed, so the view keeps what it had.
				mImageLoader.load(imageUrl, new ImageLoader.ImageLoaderListener() {

					@Override
					public void onImageLoaded(BitmapDrawable b) {
						Bitmap bitmap = null;
						if (b != null)
							bitmap = b.getBitmap();
						else
							bitmap = blackBitmap.getBitmap();
						tmpView.setImageBitmap(bitmap);
					}

					@Override
					public void onExceptionOccurred(Exception e) {
						e.printStackTrace();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), getString(R.string.error),
					Toast.LENGTH_LONG).show();
			// Sets lastAccess to now - TIMEOUT - 100, so the time elapsed since lastAccess already
			// exceeds MainActivity.TIMEOUT by 100 ms.
			lastAccess =  (new Date().getTime()) - MainActivity.TIMEOUT - 100;
		}
	}


	@Override
	public void onDownloadException(Exception e) {
		// Only prints the trace; the views stay as they were.
		e.printStackTrace();


	}

	@Override
	public void postProcessDownload(String result) {
		// Fresh lists replace the old ones before parsing. A parse failure leaves them null, so
		// onFinishDownload reports the error and they are not cached.
		comics = new ArrayList<Comic>();
		boxes = new ArrayList<Box>();
		try {
			// Expects an object holding a comics array and a boxes array, each item wrapping its
			// data under a comic or box key; any other shape throws into the catch.
			JsonObject comicsJson = JsonObject.readFrom(result);
			JsonArray comicsArray = comicsJson.get("comics").asArray();
			// Keeps at most the first 20 comics, so 35 entries give a list of 20. Boxes have no
			// cap.
			for (int i = 0; i < comicsArray.size() &&  i < 20; i++) {
				JsonObject obj = comicsArray.get(i).asObject().get("comic")
						.asObject();
				Comic comic = JsonUtil.JsonObject2Comic(obj);
				comics.add(comic);
			}
			JsonArray boxesArray = comicsJson.get("boxes").asArray();
			for (int i = 0; i < boxesArray.size(); i++) {
				JsonObject obj = boxesArray.get(i).asObject().get("box")
						.asObject();
				Box box = JsonUtil.JsonObject2Box(obj);
				boxes.add(box);
			}
			// Caches only when there is at least one comic and at least one box, so an empty
			// response is shown but not stored.
			if (comics != null && comics.size()>0 && boxes!= null && boxes.size()>0) {
				// Salvo roba altrimenti null
				SessionManager stateContainer = SessionManager.getInstance();
				stateContainer.addState("featuredComics", comics);
				stateContainer.addState("featuredBoxes", boxes);
			}
		} catch (Exception e) {
			Log.e(TAG, "result was: " + result);
			e.printStackTrace();
			comics = null;
			boxes = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Writes to the session rather than to outState, null lists included. A stored null makes
		// the next init download again.
		SessionManager stateContainer = SessionManager.getInstance();
		stateContainer.addState("featuredComics", comics);
		stateContainer.addState("featuredBoxes", boxes);
	}

}
