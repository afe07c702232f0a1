/*
 * Shows the featured store page as a single grid in which boxes are mixed in among the comics
 * instead of shown as banners. init reuses the featuredObjects list from the SessionManager, or
 * downloads the language-specific featured URL through a DownloadManager with this fragment as
 * listener. postProcessDownload parses comics and boxes, interleaves them into objects and caches
 * the result. onFinishDownload ignores its argument and binds objects to a ComicStorePhoneAdapter.
 */
package it.calsalix.manicomix.fragments;

import android.content.Context;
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
import it.calsalix.manicomix.adapters.ComicStorePhoneAdapter;
import it.calsalix.manicomix.helpers.DownloadManager;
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

public class FeaturedPhoneFragment extends BaseFragment implements
		DownloadManager.DownloadEventsListener, Serializable {

	/**
	 * Same value as the serialVersionUID in FeaturedFragment.
	 */
	private static final long serialVersionUID = 3830204025570096198L;

	private String TAG = "FeaturedPhoneFragment";

	private GridView mGridView;
	private ComicStorePhoneAdapter mAdapter;
	private View rootView;
	private ProgressBar progressBar;
	/**
	 * Mixed list of Comic and Box items; it stays null until it is read from the session or built
	 * by postProcessDownload.
	 */
	private List<Object> objects = null;
	private String url = "";

	public FeaturedPhoneFragment() {
		super();
		this.lastAccess = 0;
	}

	@Override
	public ComicAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void refreshContent() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the fragment_featured layout but looks up only the grid, progress bar, background
		// and main layout, and casts the grid to a plain GridView.
		rootView = inflater.inflate(R.layout.fragment_featured, container,
				false);
		mGridView = (GridView) rootView.findViewById(R.id.featuredGridView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		background = (ImageView) rootView.findViewById(R.id.background);
		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
		// Called after the views are looked up, because init may bind them straight away.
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
		// The cache is used only when featuredObjects is present and non-null, and force overrides
		// even that.
		if (stateContainer.contains("featuredObjects")) {
			objects = (List<Object>) stateContainer.getState("featuredObjects");
			if (objects == null) {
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
				url = getString(R.string.demo_url_featured);
			else
				url = getString(R.string.production_url_featured);
			// Every %s in the template becomes the store language code.
			url = url.replace("%s", Util.getStoreLanguage(getActivity()));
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
		// onFinishDownload reverses each of these changes.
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
			Context context = getActivity();
			// The adapter gets the objects field; the result argument is not read.
			mAdapter = new ComicStorePhoneAdapter(context, objects);
			mGridView.setAdapter(mAdapter);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), getString(R.string.error),
					Toast.LENGTH_LONG).show();
			// Puts lastAccess 100 ms beyond MainActivity.TIMEOUT in the past, so the elapsed time
			// since it already exceeds the timeout.
			lastAccess =  (new Date().getTime()) - MainActivity.TIMEOUT - 100;
		}
	}


	@Override
	public void onDownloadException(Exception e) {
		e.printStackTrace();

	}


	@Override
	public void postProcessDownload(String result) {
		List<Comic> comics = new ArrayList<Comic>();
		List<Box> boxes = new ArrayList<Box>();
		try {
			JsonObject comicsJson = JsonObject.readFrom(result);
			JsonArray comicsArray = comicsJson.get("comics").asArray();
			// Every comic is kept here, with no limit of 20 as in FeaturedFragment.
			for (int i = 0; i < comicsArray.size(); i++) {
				Comic comic = JsonUtil.JsonObject2Comic(comicsArray.get(i)
						.asObject().get("comic").asObject());
				comics.add(comic);
			}
			JsonArray boxesArray = comicsJson.get("boxes").asArray();

			for (int i = 0; i < boxesArray.size(); i++) {
				Box box = JsonUtil.JsonObject2Box(boxesArray.get(i).asObject()
						.get("box").asObject());
				boxes.add(box);
			}
			// A new list copied from comics, so boxes can be inserted without changing comics.
			objects = new ArrayList<Object>(comics);

			// Interleave a box every few comics
			int position = 0;
			// Box k goes in at index 3k of the growing list, so each box is followed by two
			// comics. With comics C0 to C3 and boxes B0 to B2 the list becomes B0 C0 C1 B1 C2 C3
			// B2. Once 3k passes the list size, the remaining boxes are appended, which keeps
			// add(index) in range.
			int step = 3;

			for (Box b : boxes) {
				if (position > objects.size()) {
					objects.add(b);
				} else {
					objects.add(position, b);
				}
				position += step;
			}

			// An empty list is shown but not cached.
			if (objects != null && objects.size() > 0) {
				// Salvo roba altrimenti null
				SessionManager stateContainer = SessionManager.getInstance();
				stateContainer.addState("featuredObjects", objects);
			}
		} catch (Exception e) {
			// A failure while parsing comics or boxes leaves objects as it was before this call.
			Log.e(TAG, "result was: " + result);
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		SessionManager stateContainer = SessionManager.getInstance();
		// Stored in the session rather than in outState. A null value makes the next init download
		// again.
		stateContainer.addState("featuredObjects", objects);

	}

}
