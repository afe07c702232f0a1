/*
 * Shows one comic's detail screen, keyed by the "storeproductid" intent extra. The data comes from
 * one of three places: detail saved in SessionManager, the local library via Util.getLibraryItem,
 * or a DownloadManager request whose JSON postProcessDownload parses into the detail field.
 * onFinishDownload then builds the whole screen from that field: labels, wishlist star, cover or
 * first-page thumbnail, tag, genre and author links, and the preview gallery. The text chosen for
 * the price button decides what a click does: open the reader, enqueue a free or already purchased
 * download on the ComicDownloader singleton, or start BillingActivity. A billing result with
 * request code 12355 and RESULT_OK makes onActivityResult enqueue the comic kept in currentComic.
 */
package it.calsalix.manicomix.activities.detail.comic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.BillingActivity;
import it.calsalix.manicomix.activities.ComicReaderActivity;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.detail.BaseDetailActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.adapters.DetailGalleryAdapter;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.CachedImageLoader;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.ImageLoader;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Cache;
import it.calsalix.manicomix.utils.DiskCache;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ShowToast")
public class ComicDetailActivity extends BaseDetailActivity implements DownloadManager.DownloadEventsListener {

	/**
	 * Comic shown on screen; null after a failed parse or a missing library item, which
	 * onFinishDownload treats as an invalid code.
	 */
	private ComicDetail detail;
	private ProgressBar progressBar;
	/**
	 * Its tag holds the comic's storeproductid, set in onFinishDownload and read back by update()
	 * to ask the downloader about that comic.
	 */
	private Button priceButton;
	private Button wishlistButton;
	/**
	 * Trimmed product id from the intent; it is appended to the detail URL and suffixed to the
	 * session keys "comicDetail" and "currentComic".
	 */
	private String storeProductId = "";
	private ScrollView scrollView;
	protected ImageView background;
	/**
	 * May be null, in which case onFinishDownload builds the action bar title from the detail
	 * instead.
	 */
	private String comicTitle = "";
	/**
	 * Comic built just before billing starts; onActivityResult enqueues it once the purchase
	 * returns RESULT_OK, and it is saved with the detail across recreation.
	 */
	private Comic currentComic = null;
	/**
	 * Display text of the price button, and also the selector for its click behaviour: "READ",
	 * "FREE", "PURCHASED", a euro price string, a downloader message or "WAIT".
	 */
	private String price = "";
	protected RelativeLayout mainLayout;
	protected ImageView star;
	/**
	 * Long screen side divided by the short side, so always at least 1; with y it fixes the
	 * library thumbnail size.
	 */
	private float ratio = 1;
	/**
	 * Width (x) and height (y) in pixels of the library cover thumbnail, worked out in
	 * onFinishDownload.
	 */
	private int x, y;
	private Cache<Bitmap> cache;
	/**
	 * Preview gallery adapter; onBackPressed interrupts its loading thread and clears this
	 * reference.
	 */
	DetailGalleryAdapter adapter = null;
	/**
	 * Handler created with the activity, so it runs on the thread that built the activity; each
	 * message must carry a Pair of ImageView and Bitmap, and the view is made visible and given
	 * the bitmap.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Pair<ImageView, Bitmap> pair = (Pair<ImageView, Bitmap>) msg.obj;
			pair.first.setVisibility(View.VISIBLE);
			pair.first.setImageBitmap(pair.second);
		}

	};

	/**
	 * Locks phones to portrait, sets up a custom action bar title when one was passed in, and then
	 * picks one of the three ways to obtain the detail.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_comic);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// The disk cache is set up before any load so the library thumbnail path can look up
		// ".thumb" entries.
		cache = DiskCache.getInstance().init(this);

		// R.string.screen_type is a resource that differs by device class; only the "phone" value
		// locks the orientation.
		if (getString(R.string.screen_type).equals("phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		this.scrollView = (ScrollView) this.findViewById(R.id.scrollView);
		this.background = (ImageView) this.findViewById(R.id.background);
		this.mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
		this.star = (ImageView) this.findViewById(R.id.star);

		// The extra is required, because trim is called on it directly.
		this.storeProductId = this.getIntent()
				.getStringExtra("storeproductid").trim();

		this.comicTitle = this.getIntent().getStringExtra("comicTitle");

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setDisplayShowCustomEnabled(true);
		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().setBackgroundDrawable(
				this.getResources().getDrawable(
						R.drawable.ab_transparent_background));

		// Without a passed title the action bar stays empty until onFinishDownload fills it from
		// detail.title; Html.fromHtml turns entities in the title into plain characters.
		if (comicTitle != null) {
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.title_view, null);
			TextView titleTV = (TextView) v.findViewById(R.id.title);
			titleTV.setText(Html.fromHtml(comicTitle));
			this.getActionBar().setCustomView(v);
		}

		this.isLibrary = this.getIntent().getBooleanExtra("isLibrary", false);
		// Registers this activity with the download singleton so downloads already in progress can
		// push updates back through update().
		ComicDownloader.getInstance().observe(this);

		// A restored instance renders straight from session state without any network request,
		// along with the comic waiting for the billing result. If the entry is gone, the detail is
		// downloaded again.
		if (savedInstanceState != null && !this.isLibrary
				&& SessionManager.getInstance().getState("comicDetail" + storeProductId) != null) {
			SessionManager stateContainer = SessionManager.getInstance();
			this.detail = (ComicDetail) stateContainer
					.getState("comicDetail" + storeProductId);
			this.currentComic = (Comic) stateContainer
					.getState("currentComic" + storeProductId);
			this.onFinishDownload(null);
		} else if (this.isLibrary) {
			this.detail = Util.getLibraryItem(this, this.storeProductId);
			this.onFinishDownload(null);
		} else {
			// The "demo" profile uses a separate detail endpoint; any other value uses production.
			String urlProfile = getString(R.string.url_profile);
			String url;

			if (urlProfile.equals("demo")) {
				url = this.getString(R.string.demo_url_comic_detail);
			} else {
				url = this.getString(R.string.production_url_comic_detail);
			}

			// Each "%s" in the URL template is replaced by the store language, and the product id
			// is appended; for example, the template "a/%s/b/" with language "it" and id "42"
			// gives "a/it/b/42".
			DownloadManager mDownloadManager = new DownloadManager(this,
					url.replace("%s", Util.getStoreLanguage(this))
							+ this.storeProductId, this);
			mDownloadManager.start();
		}

	}

	/**
	 * Hides the content and shows the spinner, loader image and loading colour; onFinishDownload
	 * restores the normal look.
	 */
	@Override
	public void onPrepareDownload() {
		this.scrollView.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.background.setImageResource(R.drawable.loader);
		this.mainLayout.setBackgroundColor(Color.parseColor(this
				.getString(R.color.loading)));
	}

	/**
	 * Refreshes the price button from the downloader's currentMessage while this comic is
	 * downloading. Once the message reads "READ", the button is rewired to open the reader with
	 * the library copy. It does nothing before onFinishDownload has created priceButton.
	 */
	public void update() {
		if (this.priceButton != null) {
			ComicDownloader downloader = ComicDownloader.getInstance();
			String storeProductId = (String) this.priceButton.getTag();
			if (downloader.isDownloading(storeProductId)) {
				this.priceButton.setText(downloader.currentMessage);
				this.priceButton.postInvalidate();
				this.priceButton.invalidate();

				if (this.priceButton.getText().equals("READ")) {
					this.priceButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The library entry is looked up at click time, because the download
							// finishes after this listener is attached; with no entry the click
							// does nothing.
							ComicDetail comicDetail = Util.getLibraryItem(
									ComicDetailActivity.this,
									ComicDetailActivity.this.detail.storeproductid);
							if (comicDetail != null) {
								Intent intent = new Intent(
										ComicDetailActivity.this,
										ComicReaderActivity.class);
								intent.putExtra("comic_url",
										comicDetail.pages);
								intent.putExtra("comic_path",
										comicDetail.path);
								intent.putExtra("comic_title",
										comicDetail.title);
								intent.putExtra("comic_id",
										comicDetail._id);
								ComicDetailActivity.this
										.startActivity(intent);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Builds the whole screen from the detail field, whichever of the three loading paths filled
	 * it.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public void onFinishDownload(String result) {

		// Reached both for a failed network parse and for a library id that has no stored item.
		if (null == this.detail) {
			Toast.makeText(this, "Invalid Code", Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			FontsManager fontsManager = FontsManager.getInstance();
			Typeface gill = fontsManager
					.getTypeFace(FontsManager.GILL_REGULAR);
			Typeface gillLight = fontsManager.getTypeFace(FontsManager.GILL_LIGHT);

			TextView comicName = (TextView) this.findViewById(R.id.comic_name);
			comicName.setTypeface(gill);
			comicName.setText(Html.fromHtml(detail.title));
			if (this.comicTitle == null) {

				LayoutInflater inflator = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflator.inflate(R.layout.title_view, null);
				TextView titleTV = (TextView) v.findViewById(R.id.title);
				titleTV.setText(Html.fromHtml(detail.title));
				this.getActionBar().setCustomView(v);

			}
			TextView serieName = (TextView) this.findViewById(R.id.serie_name);
			serieName.setTypeface(gill);
			// Shows the series as "name (number)", for example "Saga (12)".
			serieName.setText(Html.fromHtml(detail.serie.serie_name + " ("
					+ detail.serie.serie_number + ")"));
			// Series and editor links open their own detail screens only outside the library view.
			if (!this.isLibrary) {
				serieName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ComicDetailActivity.this,
								SerieDetailActivity.class);
						intent.putExtra("serieId", ComicDetailActivity.this.detail.serie.serie_id);
						intent.putExtra("serieName", ComicDetailActivity.this.detail.serie.serie_name);
						ComicDetailActivity.this.startActivity(intent);
					}
				});
			}

			TextView editorName = (TextView) this.findViewById(R.id.editor_name);
			editorName.setTypeface(gill);
			editorName.setText(detail.editor.editor_name);
			if (!this.isLibrary) {
				editorName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ComicDetailActivity.this,
								EditorDetailActivity.class);
						intent.putExtra("editorId", ComicDetailActivity.this.detail.editor.editor_id);
						intent.putExtra("editorName", ComicDetailActivity.this.detail.editor.editor_name);
						ComicDetailActivity.this.startActivity(intent);
					}
				});
			}
			TextView editorReleased = (TextView) this
					.findViewById(R.id.editor_released);
			editorReleased.setTypeface(gill);
			// The published field is expected as yyyyMMdd and is shown as yyyy/MM/dd; text that
			// cannot be parsed is shown unchanged.
			DateFormat parser = new SimpleDateFormat("yyyyMMdd");
			DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

			try {
				editorReleased.setText(formatter.format(parser
						.parse(this.detail.published)));
			} catch (ParseException e1) {
				editorReleased.setText(this.detail.published);
			}

			TextView comicSummaryLabel = (TextView) this
					.findViewById(R.id.comic_summary_label);
			comicSummaryLabel.setTypeface(gill);
			TextView comicSummary = (TextView) this
					.findViewById(R.id.comic_summary);
			comicSummary.setTypeface(gillLight);
			// Right single quotes and left and right double quotes are replaced with plain ASCII
			// quotes before display.
			String summary = detail.summary.replaceAll("\u2019", "'");
			summary = summary.replaceAll("\u201C", "\"");
			summary = summary.replaceAll("\u201D", "\"");
			comicSummary.setText(summary);

			TextView comicPreviewLabel = (TextView) this
					.findViewById(R.id.comic_preview_label);
			comicPreviewLabel.setTypeface(gill);

			this.priceButton = (Button) this.findViewById(R.id.priceButton);
			this.priceButton.setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));
			this.priceButton.setTag(this.detail.storeproductid);

			this.wishlistButton = (Button) this
					.findViewById(R.id.wishlistButton);
			this.wishlistButton.setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));

			// The star is set from the stored wishlist when the screen is built.
			if (Util.getWishList(this).contains(detail.storeproductid)) {
				this.star.setImageResource(R.drawable.star_02);
			} else {
				this.star.setImageResource(R.drawable.star_01);
			}

			// The wishlist is read again on every click, so the toggle follows the stored list
			// even if it changed elsewhere; each toggle also updates the star and shows a centred
			// toast.
			this.wishlistButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isInWishlist = Util
							.getWishList(ComicDetailActivity.this).contains(
									ComicDetailActivity.this.detail.storeproductid);

					if (!isInWishlist) {
						Util.addToWishlist(ComicDetailActivity.this,
								ComicDetailActivity.this.detail.storeproductid);

						Toast toast = Toast.makeText(
								ComicDetailActivity.this,
								ComicDetailActivity.this
										.getString(R.string.added),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						ComicDetailActivity.this.star
								.setImageResource(R.drawable.star_02);
					} else {

						Util.removeFromWishlist(ComicDetailActivity.this,
								ComicDetailActivity.this.detail.storeproductid);

						Toast toast = Toast.makeText(
								ComicDetailActivity.this,
								ComicDetailActivity.this
										.getString(R.string.removed),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						ComicDetailActivity.this.star
								.setImageResource(R.drawable.star_01);
					}
				}
			});

			SessionManager mSessionManager = SessionManager.getInstance();

			// Map of owned comics keyed by product id, taken from the session; it may be null,
			// which the checks below allow for.
			@SuppressWarnings("unchecked")
			final Map<String, Purchase> purchased = (HashMap<String, Purchase>) mSessionManager
					.getState("ownedComics");

			// Later checks override earlier ones: base price, then PURCHASED, then READ, then any
			// download status. For example, a purchased comic that is downloading shows the
			// downloader message. A price of "0" or "FREECOMIC" becomes "FREE", and "2.99" becomes
			// "&euro;&nbsp;2.99", which Html.fromHtml shows as a euro sign, a non-breaking space
			// and the amount.
			if (!this.isLibrary) {
				if (detail.price.equals("0") || detail.price.equals("FREECOMIC")) {
					this.price = "FREE";
				} else {
					this.price = "&euro;&nbsp;" + detail.price;
				}

				if (purchased != null) {
					if (purchased.containsKey(detail.storeproductid)) {
						this.price = "PURCHASED";
					}
				}

				String productIds = (String) mSessionManager
						.getState("productIds");

				if (productIds != null) {
					// The stored productIds value is a single String of ids, searched for the
					// whole id.
					if (Util.containsProductId(productIds, this.detail.storeproductid)) {
						this.price = "READ";
					}
				}

				// A download in progress or a queued download takes precedence over everything
				// else, so the button reflects the live status.
				ComicDownloader downloader = ComicDownloader.getInstance();

				if (downloader.isDownloading(this.detail.storeproductid)) {

					this.price = downloader.currentMessage;

				} else if (downloader.isWaiting(detail.storeproductid)) {
					this.price = "WAIT";
				}

				this.priceButton.setText(Html.fromHtml(this.price));

			} else {
				// Items opened from the library are always readable, so the price lookup is
				// skipped.
				this.price = "READ";
				this.priceButton.setText(this.price);
			}

			// Only the exact strings assigned above choose a click action, so a downloader message
			// never matches the first three branches.
			if (this.price.equals("READ")) {
				this.priceButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ComicDetail comicDetail = Util.getLibraryItem(
								ComicDetailActivity.this,
								ComicDetailActivity.this.detail.storeproductid);
						if (comicDetail == null) {
							return;
						}
						Intent intent = new Intent(ComicDetailActivity.this,
								ComicReaderActivity.class);
						intent.putExtra("comic_url",
								comicDetail.pages);
						intent.putExtra("comic_path",
								comicDetail.path);
						intent.putExtra("comic_title",
								comicDetail.title);
						intent.putExtra("comic_id",
								comicDetail._id);
						ComicDetailActivity.this.startActivity(intent);

					}
				});
			} else if (this.price.equals("FREE")) {
				// Free comics are queued directly. The guard means repeated taps while the comic
				// is downloading or waiting add nothing.
				this.priceButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ComicDownloader downloader = ComicDownloader
								.getInstance();
						if (!downloader
								.isDownloading(ComicDetailActivity.this.detail.storeproductid)
								&& !downloader
										.isWaiting(ComicDetailActivity.this.detail.storeproductid)) {
							Comic comic = new Comic();
							comic.storeproductid = ComicDetailActivity.this.detail.storeproductid;
							comic.title = ComicDetailActivity.this.detail.title;
							comic.serie = ComicDetailActivity.this.detail.serie;

							// immediateDownload decides whether the button shows "DOWNLOADING" at
							// once or "WAIT" while the comic queues.
							if (downloader.immediateDownload()) {
								((Button) v).setText("DOWNLOADING");
							} else {
								((Button) v).setText("WAIT");
							}

							downloader.observe(ComicDetailActivity.this);
							downloader.enqueue(comic);
						}
					}
				});
			} else if (this.price.equals("PURCHASED")) {
				// Owned comics are downloaded again with the stored purchase's original JSON and
				// signature, which are handed to the downloader before enqueue.
				this.priceButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ComicDownloader downloader = ComicDownloader
								.getInstance();
						if (!downloader
								.isDownloading(ComicDetailActivity.this.detail.storeproductid)
								&& !downloader
										.isWaiting(ComicDetailActivity.this.detail.storeproductid)) {
							if (downloader.immediateDownload()) {
								((Button) v).setText("DOWNLOADING");
							} else {
								((Button) v).setText("WAIT");
							}

							Comic comic = new Comic();
							comic.storeproductid = ComicDetailActivity.this.detail.storeproductid;
							comic.title = ComicDetailActivity.this.detail.title;
							comic.serie = ComicDetailActivity.this.detail.serie;
							// This branch is chosen only when purchased held this id at render
							// time.
							final Purchase purchase = purchased.get(comic.storeproductid);

							downloader.addPurchaseData(comic.storeproductid,
									new String[] {
											purchase.getOriginalJson(),
											purchase.getSignature() });
							downloader.observe(ComicDetailActivity.this);
							downloader.enqueue(comic);
						}
					}
				});
			} else if (!this.price.equals("0")) {
				// Any other text, such as the euro price, starts billing for the product id, with
				// the same guard against a download that is already running or waiting.
				this.priceButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ComicDownloader downloader = ComicDownloader
								.getInstance();
						if (!downloader
								.isDownloading(ComicDetailActivity.this.detail.storeproductid)
								&& !downloader
										.isWaiting(ComicDetailActivity.this.detail.storeproductid)) {
							// Only the "WAIT" label is set here; when the download would start at
							// once, the text stays as it is until the downloader updates it.
							if (!downloader.immediateDownload())
								((Button) v).setText("WAIT");

							Intent billingIntent = new Intent(
									ComicDetailActivity.this,
									BillingActivity.class);
							billingIntent.putExtra("BILLING_ACTION",
									BillingActivity.ACTION_BUY);
							billingIntent
									.putExtra(
											"BILLING_SKU",
											ComicDetailActivity.this.detail.storeproductid);
							Comic comic = new Comic();
							comic.storeproductid = ComicDetailActivity.this.detail.storeproductid;
							comic.title = ComicDetailActivity.this.detail.title;
							comic.serie = ComicDetailActivity.this.detail.serie;
							// Kept on the activity because the billing screen returns
							// asynchronously, and onActivityResult enqueues this comic.
							ComicDetailActivity.this.currentComic = comic;

							// The request code 12355 must match the one checked in
							// onActivityResult.
							ComicDetailActivity.this.startActivityForResult(
									billingIntent, 12355);

						}
					}
				});
			}

			final ImageView imageView = (ImageView) this
					.findViewById(R.id.imageView);
			final ProgressBar progress = (ProgressBar) this
					.findViewById(R.id.progressBar1);
			// Without a cover, the spinner is hidden and the image view is left empty.
			if (this.detail.cover == null) {
				progress.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.VISIBLE);
			} else {
				if (!this.isLibrary) {
					// Store items load the cover URL through the cached loader as the view's
					// background; if loading fails, the spinner stays.
					ImageLoader mImageLoader = CachedImageLoader
							.getCachedImageLoader(this);
					mImageLoader.load(this.detail.cover,
							new ImageLoader.ImageLoaderListener() {

								@Override
								public void onImageLoaded(BitmapDrawable bitmap) {
									imageView.setBackgroundDrawable(bitmap);
									progress.setVisibility(View.INVISIBLE);
									imageView.invalidate();
								}

								@Override
								public void onExceptionOccurred(Exception e) {

								}
							});
				} else if (this.isLibrary) {
					// Library items show a thumbnail of their first page. ratio is the long side
					// divided by the short one, whatever the orientation. For example, 1080 by
					// 1920 gives about 1.778, so on a phone y is 300 and x is (int)(300 / 1.778),
					// which is 168.
					int[] dimensions = Util.getScreenDimensions(this);
					if (dimensions[1] > dimensions[0]) {
						this.ratio = (float) dimensions[1] / (float) dimensions[0];
					} else {
						this.ratio = (float) dimensions[0] / (float) dimensions[1];
					}
					String screenType = this.getString(R.string.screen_type);
					this.y = 200;

					if (screenType.equals("phone")) {
						this.y = 300;
					}

					this.x = (int) (this.y / this.ratio);
					// The first page file sits in the item's folder; the thumbnail is cached under
					// the same path with ".thumb" appended.
					final String url = this.detail.path  + File.separator
							+ this.detail.pages[0];
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);

					if (this.cache == null) {
						this.cache = DiskCache.getInstance().init(this);
					}

					// A thumbnail already in the cache is shown immediately on the calling thread.
					if (this.cache.contains(url + ".thumb")) {
						Bitmap bitmap = this.cache.load(url + ".thumb");
						imageView.setImageBitmap(bitmap);
						progress.setVisibility(View.INVISIBLE);
					} else {

						// Otherwise the page is decoded, scaled to x by y and saved on a
						// low-priority background thread; the cache callback then shows the result
						// and hides the spinner.
						Thread loaderThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = BitmapFactory.decodeFile(url);
								// A missing or unreadable page leaves the spinner in place.
								if (bitmap == null) {
									return;
								}
								bitmap = Bitmap
										.createScaledBitmap(
												bitmap,
												ComicDetailActivity.this.x,
												ComicDetailActivity.this.y,
												true);

								ComicDetailActivity.this.cache
										.save(url + ".thumb", bitmap,
												new Cache.CacheEvents<Bitmap>() {

													@Override
													public void onCacheDone(
															final Bitmap bitmap) {
														progress.setVisibility(View.INVISIBLE);
														imageView.setVisibility(View.VISIBLE);
														imageView.setImageBitmap(bitmap);
													}
												});
							}
						});
						loaderThread.setPriority(Thread.MIN_PRIORITY);
						loaderThread.start();
					}
				}
			}
			// The loop index is declared here because each loop below leaves it at the number of
			// views it filled, at most four.
			int i;
			if (null != detail.tags) {
				TextView labelTags = (TextView) this
						.findViewById(R.id.comic_tags_label);
				labelTags.setTypeface(gill);
				int[] resIds = new int[] { R.id.comic_tags_1,
						R.id.comic_tags_2, R.id.comic_tags_3, R.id.comic_tags_4 };
				i = 0;
				// Only the first four tags get a view; each shown tag is clickable only when it
				// has a non-empty id.
				for (; i < detail.tags.length && i < resIds.length; i++) {
					TextView comicTag = (TextView) this.findViewById(resIds[i]);
					comicTag.setText(detail.tags[i].name);
					comicTag.setVisibility(View.VISIBLE);
					comicTag.setTypeface(gill);
					if (detail.tags[i].id != null
							&& !detail.tags[i].id.equals("")) {
						final int _i = i;
						comicTag.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										ComicDetailActivity.this,
										MainActivity.class);
								SessionManager mSessionManager = SessionManager
										.getInstance();
								mSessionManager
										.addState(
												"selectedFragment",
												3);
								SearchCacher cacher = SearchCacher
										.getInstance();
								cacher.selectedType = "tags";
								cacher.selectedId = ComicDetailActivity.this.detail.tags[_i].id;
								cacher.selectedPosition = 3;
								cacher.selectedValue = -1;

								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								// Product id and title are read again from the intent before being
								// stored in the session.
								ComicDetailActivity.this.storeProductId = ComicDetailActivity.this
										.getIntent()
										.getStringExtra("storeproductid")
										.trim();

								ComicDetailActivity.this.comicTitle = ComicDetailActivity.this
										.getIntent().getStringExtra(
												"comicTitle");
								mSessionManager.addState("backActivity",
										"ComicDetailActivity");
								mSessionManager.addState("storeProductId",
										ComicDetailActivity.this.storeProductId);
								mSessionManager.addState("comicTitle",
										ComicDetailActivity.this.comicTitle);
								ComicDetailActivity.this.startActivity(intent);
							}

						});
					}

				}

				try {
					if (i < detail.tags.length - 1) {
						for (; i < detail.tags.length; i++) {
							TextView comicTag = (TextView) this
									.findViewById(resIds[i]);
							comicTag.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {

				}
			}

			if (null != detail.genres) {
				TextView labelGenres = (TextView) this
						.findViewById(R.id.comic_genres_label);
				labelGenres.setTypeface(gill);
				int[] resIds = new int[] { R.id.comic_genres_1,
						R.id.comic_genres_2, R.id.comic_genres_3,
						R.id.comic_genres_4 };
				i = 0;
				// Genres follow the same pattern as tags but preset the search at position 0 with
				// type "genres".
				for (; i < detail.genres.length && i < resIds.length; i++) {
					TextView comicGen = (TextView) this.findViewById(resIds[i]);
					comicGen.setText(detail.genres[i].name);
					comicGen.setVisibility(View.VISIBLE);
					comicGen.setTypeface(gill);
					if (detail.genres[i].id != null
							&& !detail.genres[i].id.equals("")) {
						final int _i = i;
						comicGen.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										ComicDetailActivity.this,
										MainActivity.class);
								SessionManager mSessionManager = SessionManager
										.getInstance();
								mSessionManager
										.addState(
												"selectedFragment",
												3);
								SearchCacher cacher = SearchCacher
										.getInstance();
								cacher.selectedType = "genres";
								cacher.selectedId = ComicDetailActivity.this.detail.genres[_i].id;
								cacher.selectedPosition = 0;
								cacher.selectedValue = -1;

								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								mSessionManager.addState("backActivity",
										"ComicDetailActivity");
								mSessionManager.addState("storeProductId",
										ComicDetailActivity.this.storeProductId);
								mSessionManager.addState("comicTitle",
										ComicDetailActivity.this.comicTitle);
								ComicDetailActivity.this.startActivity(intent);
							}

						});
					}

				}

				try {
					if (i < detail.genres.length - 1) {
						for (; i < detail.genres.length; i++) {
							TextView comicGen = (TextView) this
									.findViewById(resIds[i]);
							comicGen.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {

				}
			}

			if (null != detail.authors) {
				TextView labelAuthor = (TextView) this
						.findViewById(R.id.comic_authors_label);
				labelAuthor.setTypeface(gill);
				int[] resIds = new int[] { R.id.comic_authors_1,
						R.id.comic_authors_2, R.id.comic_authors_3,
						R.id.comic_authors_4 };
				i = 0;
				// Authors follow the same pattern, presetting the search at position 1 with type
				// "authors".
				for (; i < detail.authors.length && i < resIds.length; i++) {
					TextView comicAuthor = (TextView) this
							.findViewById(resIds[i]);
					comicAuthor.setText(detail.authors[i].name);
					comicAuthor.setVisibility(View.VISIBLE);
					comicAuthor.setTypeface(gill);
					if (detail.authors[i].id != null
							&& !detail.authors[i].id.equals("")) {
						final int _i = i;
						comicAuthor.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										ComicDetailActivity.this,
										MainActivity.class);
								SessionManager mSessionManager = SessionManager
										.getInstance();
								mSessionManager
										.addState(
												"selectedFragment",
												3);
								SearchCacher cacher = SearchCacher
										.getInstance();
								cacher.selectedType = "authors";
								cacher.selectedId = ComicDetailActivity.this.detail.authors[_i].id;
								cacher.selectedPosition = 1;
								cacher.selectedValue = -1;

								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);

								mSessionManager.addState("backActivity",
										"ComicDetailActivity");
								mSessionManager.addState("storeProductId",
										ComicDetailActivity.this.storeProductId);
								mSessionManager.addState("comicTitle",
										ComicDetailActivity.this.comicTitle);
								ComicDetailActivity.this.startActivity(intent);
							}

						});
					}

				}

				try {
					if (i < detail.authors.length - 1) {
						for (; i < detail.authors.length; i++) {
							TextView comicAuthor = (TextView) this
									.findViewById(resIds[i]);
							comicAuthor.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {

				}
			}

			LinearLayout previewsGallery = (LinearLayout) this.findViewById(R.id.previews_gallery);

			// The library view hides the preview gallery together with its label and surrounding
			// rows.
			if (this.isLibrary) {
				previewsGallery.setVisibility(View.GONE);
				int[] ids = new int[] { R.id.firstrow, R.id.halfrow, R.id.secondrow, R.id.comic_preview_label, R.id.another_row };

				for (int id : ids) {
					this.findViewById(id).setVisibility(View.GONE);
				}
			}

			ProgressBar previewsProgress = (ProgressBar) this
					.findViewById(R.id.previewsProgressBar);
			// With no previews, the gallery spinner is hidden straight away.
			if (detail.previews.length == 0) {
				previewsProgress.setVisibility(View.INVISIBLE);
			}

			// The loading look set by onPrepareDownload is replaced here by the content and the
			// normal background.
			this.scrollView.setVisibility(View.VISIBLE);

			this.progressBar.setVisibility(View.INVISIBLE);
			this.background.setImageResource(R.drawable.back);
			this.mainLayout.setBackgroundColor(Color.parseColor(this
					.getString(R.color.normal)));
			// The adapter fills the gallery container from the preview URLs and drives its
			// spinner. A tap opens the full preview gallery at the tapped position, with the whole
			// preview array passed along.
			this.adapter = new DetailGalleryAdapter(
					this,
					detail.previews,
					previewsProgress,
					previewsGallery,
					new DetailGalleryAdapter.onClickListener() {

						@Override
						public void onClick(int position, View view) {
							Intent intent = new Intent(
									ComicDetailActivity.this,
									ComicDetailPreviewGalleryActivity.class);
							intent.putExtra("previews_url",
									ComicDetailActivity.this.detail.previews);
							intent.putExtra("previews_position", position);
							ComicDetailActivity.this.startActivity(intent);
						}

					});
		}
	}

	/**
	 * detail is cleared first so that any failure, such as malformed JSON or a missing "comic"
	 * object, leaves it null, and onFinishDownload then shows the invalid-code toast.
	 */
	@Override
	public void postProcessDownload(String result) {
		this.detail = null;
		try {
			JsonObject jsonComic = JsonObject.readFrom(result).get("comic")
					.asObject();
			this.detail = JsonUtil.JsonObject2ComicDetail(jsonComic);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDownloadException(Exception e) {

	}

	/**
	 * Saves through the session singleton rather than the Bundle, because the comic objects are
	 * stored as they are under keys suffixed with the product id.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();
		// The detail is kept in the SessionManager singleton under "comicDetail" plus the product
		// id, and the comic waiting for billing under "currentComic" plus the id, not in the
		// Bundle. onCreate reads them back only when savedInstanceState is non-null and this is
		// not the library view.
		stateContainer.addState("comicDetail" + this.storeProductId, this.detail);
		stateContainer.addState("currentComic" + this.storeProductId, this.currentComic);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Removes both session entries each time the activity pauses.
	 */
	@Override
	protected void onPause() {
		SessionManager stateContainer = SessionManager.getInstance();
		stateContainer.removeState("comicDetail" + this.storeProductId);
		stateContainer.removeState("currentComic" + this.storeProductId);
		super.onPause();
	}

	/**
	 * Stops the preview loading thread if it is still running before leaving, and fades out with
	 * the same animations used on entry.
	 */
	@Override
	public void onBackPressed() {
		if (this.adapter != null) {
			if (this.adapter.thread != null && this.adapter.thread.isAlive()) {
				this.adapter.thread.interrupt();
			}
			this.adapter = null;
		}
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only a successful result for request 12355 queues the comic chosen before billing; the
	 * activity registers as observer again so update() receives progress.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 12355) {
			ComicDownloader downloader = ComicDownloader.getInstance();
			downloader.observe(this);
			downloader.enqueue(this.currentComic);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
