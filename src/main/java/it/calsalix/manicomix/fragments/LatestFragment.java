/*
 * Shows the latest store comics in a grid and downloads the list only when SessionManager holds no
 * non-null copy under "latestComics". init either starts a DownloadManager with this fragment as
 * its listener or, when a usable list is cached, calls onFinishDownload directly.
 * postProcessDownload parses the downloaded JSON into the comics field and caches a non-empty
 * list. onFinishDownload ignores its argument, builds a fresh ComicStoreAdapter from comics and
 * switches the loader visuals back to normal. onSaveInstanceState writes the field back under the
 * same key.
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
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LatestFragment extends BaseFragment implements DownloadManager.DownloadEventsListener {

	private String TAG = "LatestFragment";
	private ProgressBar progressBar;
	private GridView mGridView;
	private View rootView;
	private List<Comic> comics;
	private String url = "";
	private ComicStoreAdapter mAdapter;

	public LatestFragment() {
		this.lastAccess = 0;
	}

	@Override
	public ComicAdapter getAdapter() {
		// Null until onFinishDownload has run once, since only that method assigns mAdapter.
		return this.mAdapter;
	}

	@Override
	public void refreshContent() {
		// Only redraws the current adapter's views; the list it was built on is not reloaded.
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_latest, container, false);

		this.mGridView = (GridView) rootView.findViewById(R.id.latestGridView);
		this.progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar);

		this.background = (ImageView) rootView
				.findViewById(R.id.background);
		this.mainLayout = (RelativeLayout) rootView
				.findViewById(R.id.mainLayout);

		// The views must be found before init, because init and the download callbacks use the
		// grid, progress bar, background and layout.
		this.init(false);

		return rootView;
	}

	@Override
	public void init(boolean force) {
		// A forced load shows the loader at once; the first load from onCreateView leaves the
		// views as inflated until onFinishDownload.
		if (force)
			this.onPrepareDownload();

		SessionManager stateContainer = SessionManager.getInstance();
		boolean mustReload = true;
		if (stateContainer.contains("latestComics")) {
			this.comics = (List<Comic>) stateContainer.getState("latestComics");

			// A key stored with a null value, as onSaveInstanceState does when comics is null,
			// still leads to a download.
			mustReload = (this.comics == null);
		}
		if (force)
			mustReload = true;

		if (mustReload) {
			if (getString(R.string.url_profile).equals("demo")) {
				this.url = getString(R.string.demo_url_latest);
			} else {
				this.url = getString(R.string.production_url_latest);
			}

			// String.replace swaps every literal "%s" in the template for the store language; a
			// template without it is used as is.
			this.url = this.url.replace("%s", Util.getStoreLanguage(getActivity()));

			DownloadManager mDownloadManager = new DownloadManager(getActivity(),
					this.url, this);

			mDownloadManager.start();
		} else {
			// Passing null works because onFinishDownload reads this.comics, which was just set
			// from the session.
			this.onFinishDownload(null);
		}
	}

	@Override
	public void onPrepareDownload() {
		this.mGridView.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);

		this.background.setImageResource(R.drawable.loader);
		this.mainLayout
				.setBackgroundColor(Color.parseColor(getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		try {
			this.mGridView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.INVISIBLE);

			this.background.setImageResource(R.drawable.back);
			this.mainLayout
					.setBackgroundColor(Color.parseColor(getString(R.color.normal)));

			// A new adapter is built on every call, so getAdapter returns the one from the latest
			// load.
			this.mAdapter = new ComicStoreAdapter(getActivity(), this.comics);
			this.mGridView.setAdapter(this.mAdapter);
		} catch (Exception e2) {
			e2.printStackTrace();

			Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG)
					.show();

			// Mark the content as expired so it is reloaded on next access
			this.lastAccess = new Date().getTime() - MainActivity.TIMEOUT
					- 100;
		}
	}

	@Override
	public void onDownloadException(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void postProcessDownload(String result) {
		// Starts from a new list; a failed parse leaves null, so nothing is cached and init
		// downloads again.
		this.comics = new ArrayList<Comic>();

		try {
			// Expects an object whose "comics" array holds wrappers, each with a "comic" object;
			// for example {"comics":[{"comic":{...}}]} gives one Comic.
			JsonObject comicsJson = JsonObject.readFrom(result);

			// A missing "comics" key makes get return null, so the asArray call throws and control
			// goes to the catch below.
			JsonArray comicsArray = comicsJson.get("comics").asArray();

			for (int i = 0; i < comicsArray.size(); ++i) {
				JsonValue val = comicsArray.get(i);
				JsonObject obj = val.asObject().get("comic").asObject();

				Comic comic = JsonUtil.JsonObject2Comic(obj);

				this.comics.add(comic);
			}

			// An empty list is left uncached, so the next init(false) downloads again.
			if (this.comics != null && this.comics.size() > 0) {
				SessionManager stateContainer = SessionManager.getInstance();
				stateContainer.addState("latestComics", comics);
			}
		} catch (Exception e) {
			Log.e(this.TAG, "result was: " + result);
			e.printStackTrace();
			this.comics = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();
		// Writes even a null or empty list: init treats null as missing, while an empty list is
		// shown with no new download.
		stateContainer.addState("latestComics", comics);
	}
}
