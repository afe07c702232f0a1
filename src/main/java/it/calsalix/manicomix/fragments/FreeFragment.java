/*
 * Shows the grid of free comics. init reuses the freeComics list cached in the SessionManager, or
 * downloads the language-specific free URL with this fragment as DownloadManager listener when
 * that list is absent or null, or when a reload is forced. postProcessDownload parses the response
 * into comics and caches a non-empty list. onFinishDownload takes the views out of the loading
 * look and binds comics to a ComicStoreAdapter, whichever way the list was obtained.
 */
package it.calsalix.manicomix.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.adapters.ComicStoreAdapter;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FreeFragment extends BaseFragment implements DownloadManager.DownloadEventsListener {

	private String TAG = "FreeFragment";

	private GridView mGridView;
	private ComicStoreAdapter mAdapter;
	private View rootView;
	private ProgressBar progressBar;
	private List<Comic> comics;
	private String url;

	public FreeFragment() {
		super();
		// url is filled in init and lastAccess starts at zero.
		this.url = "";
		this.lastAccess = 0;
	}

	@Override
	public ComicAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void refreshContent() {
		// The adapter is null until onFinishDownload runs, so an early refresh is skipped.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_free, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.freeGridView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		background = (ImageView) rootView.findViewById(R.id.background);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);

		// Comes after the view lookups because init may call onFinishDownload, which uses them, at
		// once.
		init(false);

		return rootView;
	}

	@Override
	public void init(boolean force) {
		if (force) {
			onPrepareDownload();
		}
		// Reuse the data cached in the session unless a reload is forced
		SessionManager stateContainer = SessionManager.getInstance();
		boolean mustReload = true;
		// The cached list counts only if it is present and non-null; force then overrides it.
		if (stateContainer.contains("freeComics")) {
			comics = (List<Comic>) stateContainer.getState("freeComics");
			if (comics == null) {
				mustReload = true;
			} else {
				mustReload = false;
			}
		}
		if (force)
			mustReload = true;
		// Reload
		if (mustReload) {

			if (getString(R.string.url_profile).equals("demo"))
				url = getString(R.string.demo_url_free);
			else
				url = getString(R.string.production_url_free);
			// Every %s in the URL template is replaced with the store language code.
			url = url.replace("%s", Util.getStoreLanguage(getActivity()));

			// A new DownloadManager is created for each load, with this fragment receiving its
			// callbacks.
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
		// onFinishDownload restores each of these views.
		mGridView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		background.setImageResource(R.drawable.loader);
		mainLayout.setBackgroundColor(Color
				.parseColor(getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		try {
			mGridView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);

			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color
					.parseColor(getString(R.color.normal)));

			// Binds the comics field, which comes from the session or from postProcessDownload;
			// result is not read.
			mAdapter = new ComicStoreAdapter(getActivity(), comics);
			mGridView.setAdapter(mAdapter);
		} catch (Exception e) {
			e.printStackTrace();
			// A nested try, so a failure while showing the toast is swallowed and lastAccess is
			// then left unchanged.
			try {
				Toast.makeText(getActivity(), getString(R.string.error),
						Toast.LENGTH_LONG).show();
				// lastAccess becomes now - TIMEOUT - 100, so the time since it already passes
				// MainActivity.TIMEOUT by 100 ms.
				lastAccess =  (new Date().getTime()) - MainActivity.TIMEOUT - 100;
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onDownloadException(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void postProcessDownload(String result) {
		// Replaced before parsing; a failed parse leaves it null, so nothing is cached and init
		// downloads again.
		comics = new ArrayList<Comic>();
		try {
			JsonObject root = JsonObject.readFrom(result);
			// Expects a comics array whose items wrap each comic under a comic key; any other
			// shape throws into the catch.
			JsonArray comicsArray = root.get("comics").asArray();
			for (int i = 0; i < comicsArray.size(); i++) {
				JsonObject obj = comicsArray.get(i).asObject().get("comic")
						.asObject();
				Comic comic = JsonUtil.JsonObject2Comic(obj);
				comics.add(comic);
			}
			// Only a non-empty list is cached, so an empty response is shown but the session keeps
			// its previous value.
			if (comics != null && comics.size()>0) {
				// Salvo roba altrimenti null
				SessionManager stateContainer = SessionManager.getInstance();
				stateContainer.addState("freeComics", comics);
			}
		} catch (Exception e) {
			Log.e(TAG, "result was: " + result);
			e.printStackTrace();
			comics = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();
		// Writes to the session rather than to outState, even when comics is null, and a stored
		// null makes init reload.
		stateContainer.addState("freeComics", comics);
	}

}
