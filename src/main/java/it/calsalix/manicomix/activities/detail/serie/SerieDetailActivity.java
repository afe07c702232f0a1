/*
 * Shows one serie's details: its name, editor, summary and a gallery of its comics' covers, each
 * linking to another detail screen. onCreate either reuses a detail cached in SessionManager or
 * starts a DownloadManager whose callbacks drive the screen. onPrepareDownload shows the loader,
 * postProcessDownload parses the JSON reply into the detail field, and onFinishDownload renders
 * that field or closes the screen when it is null. The detail field is the state these steps
 * share. The cache entry keyed by serieId is written in onSaveInstanceState and removed in
 * onPause.
 */
package it.calsalix.manicomix.activities.detail.serie;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.detail.BaseDetailActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.adapters.DetailGalleryAdapter;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.SerieDetail;
import it.calsalix.manicomix.objects.SerieDetailComic;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonObject;

public class SerieDetailActivity extends BaseDetailActivity implements DownloadManager.DownloadEventsListener{

	/**
	 * Both come from the launching Intent; serieId is part of the download URL and of the
	 * SessionManager cache key.
	 */
	private String 	serieId = "";
	private String 	serieName = "";
	/**
	 * Set by postProcessDownload or from the cache; null means there is no usable detail, which
	 * onFinishDownload handles by closing the screen.
	 */
	private SerieDetail detail;
	private ProgressBar 		progressBar;
	private ScrollView 			scrollView;
	protected ImageView 			background;
	protected RelativeLayout 	mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_serie);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// When the screen_type resource is "phone" the layout is locked to portrait.
		if (this.getString(R.string.screen_type).equals("phone"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		progressBar = 	(ProgressBar) findViewById(R.id.progressBar);
		scrollView = 	(ScrollView)  findViewById(R.id.scrollView);
		background = 	(ImageView)   findViewById(R.id.background);
		mainLayout = 	(RelativeLayout) findViewById(R.id.mainLayout);

		// The serieId extra must be present, since trim is called on it. serieName may be absent,
		// in which case the title is set from detail.name after loading.
		serieId = getIntent().getStringExtra("serieId").trim();
		serieName = getIntent().getStringExtra("serieName");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);	
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_background));
		if(serieName != null){
			LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.title_view, null);
			((TextView)v.findViewById(R.id.title)).setText("Serie: " + serieName );
			getActionBar().setCustomView(v);
		}

		// The cache is consulted only when the activity is being recreated; a fresh launch always
		// downloads.
		if(savedInstanceState!=null && SessionManager.getInstance().getState("serieDetail" + serieId) != null){
			SessionManager stateContainer = SessionManager.getInstance();
			detail = (SerieDetail) stateContainer.getState("serieDetail" + serieId);
			// Restoring reuses the detail cached in SessionManager under "serieDetail" plus
			// serieId, so nothing is downloaded again. onFinishDownload reads only the detail
			// field and ignores its argument. If no detail is stored under that key, it is
			// downloaded again below.
			onFinishDownload(null);
		} else {
			String urlProfile = this.getString(R.string.url_profile);
			String url = "";
			// The url_profile resource picks the demo or the production endpoint; any value other
			// than "demo" means production.
			if(urlProfile.equals("demo"))
				url = this.getString(R.string.demo_url_serie_detail);
			else
				url = this.getString(R.string.production_url_serie_detail);

			// Every %s in the template is replaced by the store language and serieId is appended,
			// so a template ending in "/%s/serie/" with language "it" and id "42" gives
			// "/it/serie/42".
			DownloadManager mDownloadManager = new DownloadManager(this, url.replace("%s", Util.getStoreLanguage(this)) + serieId, this);
			mDownloadManager.start();
		}
	}

	@Override
	public void onPrepareDownload() {
		// Hides the content and shows the loader until onFinishDownload restores the normal look.
		scrollView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		background.setImageResource(R.drawable.loader);
		mainLayout.setBackgroundColor(Color.parseColor(this.getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		// The result argument is not read; the parsed detail field is what gets rendered.
		if(detail != null){

			FontsManager fontsManager = FontsManager.getInstance();
			Typeface gill 			= fontsManager.getTypeFace(FontsManager.GILL_REGULAR);
			Typeface gillLight 		= fontsManager.getTypeFace(FontsManager.GILL_LIGHT);

			// Serie name label
			TextView serieNameTextView = (TextView) findViewById(R.id.serie_name);
			serieNameTextView.setTypeface(gill);
			serieNameTextView.setText(detail.name);

			// The title is built here only when no serieName extra was passed.
			if(serieName == null){
				LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflator.inflate(R.layout.title_view, null);
				((TextView)v.findViewById(R.id.title)).setText("Serie: " + detail.name );
				getActionBar().setCustomView(v);
			}

			// Editor
			TextView editorName = (TextView) findViewById(R.id.editor_name);
			editorName.setTypeface(gill);
			editorName.setText(detail.editor.editor_name);
			editorName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SerieDetailActivity.this, EditorDetailActivity.class);
					intent.putExtra("editorId", detail.editor.editor_id);
					intent.putExtra("editorName", detail.editor.editor_name);
					startActivity(intent);
				}
			});


			// Serie's summary
			TextView comicSummaryLabel = (TextView) findViewById(R.id.serie_summary_label);
			comicSummaryLabel.setTypeface(gill);
			TextView summary = (TextView) findViewById(R.id.serie_summary);
			summary.setTypeface(gillLight);
			summary.setText(detail.summary);

			//Preview gallery
			TextView seriePreviewLabel = (TextView) findViewById(R.id.serie_preview_label);
			seriePreviewLabel.setTypeface(gill);
			LinearLayout previewsGallery = (LinearLayout) findViewById(R.id.previews_gallery);
			ProgressBar previewsProgress = (ProgressBar) findViewById(R.id.previewsProgressBar);
			// With no comics there are no covers, so the previews spinner is hidden at once.
			if(detail.comics.length == 0) previewsProgress.setVisibility(View.INVISIBLE);

			// urls is indexed like detail.comics, which lets the gallery click position pick the
			// matching comic below.
			String urls[] = new String[detail.comics.length];
			int i = 0;
			for (SerieDetailComic comic : detail.comics)
				urls[i++] = comic.cover;

			//Unlock screen
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color.parseColor(SerieDetailActivity.this.getString(R.color.normal)));

			new DetailGalleryAdapter(this, urls, previewsProgress, previewsGallery, new DetailGalleryAdapter.onClickListener() {
				@Override
				public void onClick(int position, View view) {
					Intent intent = new Intent(SerieDetailActivity.this, ComicDetailActivity.class);
					intent.putExtra("storeproductid", detail.comics[position].storeproductid);
					intent.putExtra("comicTitle", detail.comics[position].title);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SerieDetailActivity.this.startActivity(intent);
				}
			});


		} else {
			// A null detail, left by a failed or unparseable download, shows a toast and closes
			// the screen.
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "Invalid Code", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void postProcessDownload(String result) {
		// Cleared first so that any failure below, including a reply without a "serie" object,
		// leaves detail null for onFinishDownload to reject.
		this.detail = null;
		try {
			JsonObject serieDetail = JsonObject.readFrom(result).get("serie").asObject();
			this.detail = JsonUtil.JsonObject2SerieDetail(serieDetail);
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onDownloadException(Exception e) {}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();
		// Stores the current detail, possibly null, for a recreated instance to reuse.
		stateContainer.addState("serieDetail" + serieId, detail);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		SessionManager stateContainer = SessionManager.getInstance();
		// Drops this serie's cache entry whenever the screen is paused.
		stateContainer.removeState("serieDetail" + serieId);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Uses the same fade animations as when the screen opens.
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
}
