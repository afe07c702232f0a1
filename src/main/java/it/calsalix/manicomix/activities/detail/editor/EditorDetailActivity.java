/*
 * Displays an editor's name, summary and a gallery of its series covers, fetched from a web
 * service or restored from SessionManager. onCreate builds the request URL from the
 * demo/production profile, the store language and editorId. It then starts DownloadManager with
 * this activity as listener. postProcessDownload parses the JSON into detail, and onFinishDownload
 * fills the views from detail or closes the screen with a toast when detail is null.
 * onSaveInstanceState stores detail in the session under "editorDetail" plus editorId, and onPause
 * removes that key. onCreate reuses the stored value only when re-created with a saved state and
 * the key is still present.
 */
package it.calsalix.manicomix.activities.detail.editor;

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
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.adapters.DetailGalleryAdapter;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.EditorDetail;
import it.calsalix.manicomix.objects.EditorDetailSerie;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonObject;

/**
 * This activity shows the info for this editor and a list of series made by
 * this editor.
 * 
 */
public class EditorDetailActivity extends BaseDetailActivity implements
		DownloadManager.DownloadEventsListener {
	/**
	 * Replaced in onCreate by the trimmed "editorId" extra. It serves both as the URL suffix and
	 * as part of the session key.
	 */
	private String editorId = "";
	/**
	 * Null when the caller passes no name. onFinishDownload then sets the title from the
	 * downloaded name instead.
	 */
	private String editorName = "";
	/**
	 * Null until parsed or restored. onFinishDownload treats null as a failed load.
	 */
	private EditorDetail detail;

	/**
	 * Switched between the loading look and the normal look by onPrepareDownload and
	 * onFinishDownload.
	 */
	protected RelativeLayout mainLayout;
	protected ImageView background;
	private ScrollView scrollView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_editor);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// On phone apply the portrait orientation
		if ((getString(R.string.screen_type)).equals("phone")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		background = (ImageView) findViewById(R.id.background);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		// Trimmed so surrounding whitespace reaches neither the URL nor the session key.
		editorId = getIntent().getStringExtra("editorId").trim();
		editorName = getIntent().getStringExtra("editorName");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setBackgroundDrawable(
				getResources()
						.getDrawable(R.drawable.ab_transparent_background));

		// If name available insert into the title view
		if (editorName != null) {
			LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(R.layout.title_view, null);
			((TextView) v.findViewById(R.id.title)).setText("Editor: "
					+ editorName);
			getActionBar().setCustomView(v);
		}

		// If the activity is re-created restore the detail from the session, or download it
		// again when the session holds none
		if (savedInstanceState != null
				&& SessionManager.getInstance().getState("editorDetail" + editorId) != null) {
			SessionManager stateContainer = SessionManager.getInstance();

			detail = (EditorDetail) stateContainer.getState("editorDetail"
					+ editorId);

			// The null argument is never read; onFinishDownload works only from the restored
			// detail.
			onFinishDownload(null);
		} else {
			String urlProfile = getString(R.string.url_profile);
			String url;

			// Choose the right call depends on the profile
			if (urlProfile.equals("demo")) {
				url = getString(R.string.demo_url_editor_detail);
			} else {
				url = getString(R.string.production_url_editor_detail);
			}

			// Every "%s" in the template becomes the store language, then the id is appended. For
			// example, "/%s/editor/" with language "en" and id "7" yields "/en/editor/7".
			url = url.replace("%s", Util.getStoreLanguage(this));
			url += editorId;

			// Make the first call to web service
			DownloadManager mDownloadManager = new DownloadManager(this, url,
					this);
			mDownloadManager.start();
		}
	}

	@Override
	public void onPrepareDownload() {
		// Hides the content and shows the spinner and loader background until onFinishDownload
		// swaps them back.
		scrollView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		background.setImageResource(R.drawable.loader);
		mainLayout.setBackgroundColor(Color
				.parseColor(getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		if (detail != null) {
			// Create the fonts instances
			FontsManager fontsManager = FontsManager.getInstance();
			Typeface gill = fontsManager
					.getTypeFace(FontsManager.GILL_REGULAR);
			Typeface gillLight = fontsManager.getTypeFace(FontsManager.GILL_LIGHT);

			// Name
			TextView editorNameTextView = (TextView) findViewById(R.id.editor_name);
			editorNameTextView.setTypeface(gill);
			editorNameTextView.setText(detail.name);

			// If name previously is not set update the title view
			if (editorName == null) {
				LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflator.inflate(R.layout.title_view, null);
				((TextView) v.findViewById(R.id.title)).setText("Editor: "
						+ detail.name);
				getActionBar().setCustomView(v);
			}

			// Summary
			TextView editorSummaryLabel = (TextView) findViewById(R.id.editor_summary_label);
			editorSummaryLabel.setTypeface(gill);

			TextView editorSummary = (TextView) findViewById(R.id.editor_summary);
			editorSummary.setTypeface(gillLight);
			editorSummary.setText(detail.summary);

			// Previews
			TextView editorPreviewLabel = (TextView) findViewById(R.id.editor_preview_label);
			editorPreviewLabel.setTypeface(gill);

			LinearLayout previewsGallery = (LinearLayout) findViewById(R.id.previews_gallery);
			final ProgressBar previewsProgress = (ProgressBar) findViewById(R.id.previewsProgressBar);

			// With no series there are no covers to load, so the gallery progress bar is hidden
			// right away.
			if (detail.series.length == 0) {
				previewsProgress.setVisibility(View.INVISIBLE);
			}

			// Show the view and make the progress bar invisible
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));

			// Insert all images covers into the gallery
			String[] urls = new String[detail.series.length];
			int i = 0;

			for (EditorDetailSerie serie : detail.series) {
				urls[i] = serie.cover;
				i++;
			}

			new DetailGalleryAdapter(this, urls, previewsProgress,
					previewsGallery, new DetailGalleryAdapter.onClickListener() {

						@Override
						public void onClick(int position, View v) {
							// On click of any preview open the serie detail
							// activity
							Intent intent = new Intent(EditorDetailActivity.this,
									SerieDetailActivity.class);
							// Passes the series id and name so the next screen can title itself
							// before its own download finishes.
							intent.putExtra("serieId", detail.series[position].id);
							intent.putExtra("serieName",
									detail.series[position].name);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
		} else {
			// Restores the normal visibility before the toast and finish(), so the spinner does
			// not linger.
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "Invalid Code", Toast.LENGTH_LONG).show();

			finish();
		}
	}

	@Override
	public void postProcessDownload(String jsonStr) {
		// Reset first, so a parse failure leaves detail null, which onFinishDownload reports as
		// "Invalid Code" before closing.
		detail = null;

		try {
			JsonObject jsonObj = JsonObject.readFrom(jsonStr);
			// The JSON must hold a top-level "editor" object. A missing key or a non-object value
			// throws and is caught below.
			JsonObject editorDetail = jsonObj.get("editor").asObject();

			detail = JsonUtil.JsonObject2EditorDetail(editorDetail);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadException(Exception e) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();

		// The key is per editor, so screens for different editors do not overwrite each other's
		// saved detail.
		stateContainer.addState("editorDetail" + editorId, detail);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		SessionManager stateContainer = SessionManager.getInstance();

		// After removal, a re-creation finds the detail only if onSaveInstanceState stored it
		// again after this point. Otherwise onCreate downloads it again.
		stateContainer.removeState("editorDetail" + editorId);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish() so the closing transition uses the fade animations.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/*
	 * Create the action menu after onCreate()
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// BaseDetailActivity's onPrepareOptionsMenu then looks for the restore item in this
		// inflated menu.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
