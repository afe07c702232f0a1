/*
 * Builds a search form from two spinners, a category and a value within it, and shows the matching
 * comics in a grid. The value lists come from one download and are kept in the SearchCacher
 * singleton. The cacher also holds the selection state (selectedPosition, selectedType,
 * selectedValue, selectedId), which lives beyond this fragment instance. Download callbacks post
 * LOADING, LOADED or SETLIST messages to searchHandler, which updates the spinners. The search
 * button calls init(true), which downloads comics for the chosen type and id and caches them in
 * SessionManager under "searchComics".
 */
package it.calsalix.manicomix.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.adapters.ComicStoreAdapter;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.SearchType;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchFragment extends BaseFragment implements DownloadManager.DownloadEventsListener {

	private String TAG = "SearchFragment";
	private ProgressBar progressBar;
	private ProgressBar progressBar1;
	private GridView mGridView;
	private View rootView;
	private List<Comic> comics;
	private String url = "";
	private ComicStoreAdapter mAdapter;
	/**
	 * searchType picks a category by its position in types; searchValue lists the SearchType
	 * entries of that category.
	 */
	private Spinner searchType;
	private Spinner searchValue;
	private Button searchButton;

	public SearchFragment() {
		this.lastAccess = 0;
	}

	@SuppressLint("HandlerLeak")
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SearchCacher cacher = SearchCacher.getInstance();

			// Both spinners stay locked while the value lists download.
			if (msg.arg1 == STATUS_LOADING) {
				searchType.setEnabled(false);
				searchValue.setEnabled(false);
				progressBar1.setVisibility(View.VISIBLE);
			} else if (msg.arg1 == STATUS_LOADED) {
				searchType.setEnabled(true);
				searchValue.setEnabled(true);
				progressBar1.setVisibility(View.INVISIBLE);

				// After a fresh download the form starts again on the first category and its first
				// value.
				ArrayAdapter<SearchType> adapter = new ArrayAdapter<SearchType>(
					getActivity(),
					android.R.layout.simple_spinner_item,
					cacher.getTypes(types[0])
				);

				searchValue.setAdapter(adapter);
				cacher.selectedType = types[0];
				cacher.selectedValue = 0;
				searchValue.setSelection(cacher.selectedValue);
			} else if (msg.arg1 == STATUS_SETLIST) {
				// SETLIST carries the category name in obj, and selectedValue has already been set
				// by the category listener.
				String type = (String) msg.obj;

				ArrayAdapter<SearchType> adapter = new ArrayAdapter<SearchType>(
					getActivity(),
					android.R.layout.simple_spinner_item,
					cacher.getTypes(type)
				);

				searchValue.setAdapter(adapter);
				searchValue.setSelection(cacher.selectedValue);
				// An empty list selects nothing, so the value listener does not run: the id is
				// emptied here, which keeps the search button from searching.
				if (adapter.isEmpty()) {
					cacher.selectedId = "";
				}
			}
		}
	};

	/**
	 * These are instance fields set after searchHandler is built, but they are read only when a
	 * message is handled, after construction has finished.
	 */
	private int STATUS_LOADING = 1;
	private int STATUS_LOADED = 2;
	private int STATUS_SETLIST = 4;
	/**
	 * Spinner positions index this array, so position 2 gives "series", and the same name is used
	 * as a JSON key and as a URL segment.
	 */
	private String[] types = {
		"genres", "authors", "series", "tags"
	};

	/**
	 * Before any search finishes, this is an empty adapter; null while the fragment is not yet
	 * attached to its activity.
	 */
	@Override
	public ComicAdapter getAdapter() {
		if (this.mAdapter == null && getActivity() != null) {
			this.mAdapter = new ComicStoreAdapter(getActivity(),
					new ArrayList<Comic>());
		}

		return this.mAdapter;
	}

	@Override
	public void refreshContent() {
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search, container, false);

		this.mGridView = (GridView) rootView.findViewById(R.id.searchGridView);
		this.progressBar = (ProgressBar) rootView
			.findViewById(R.id.progressBar);
		this.progressBar1 = (ProgressBar) rootView
			.findViewById(R.id.progressBar1);

		this.background = (ImageView) rootView
				.findViewById(R.id.background);
		this.mainLayout = (RelativeLayout) rootView
				.findViewById(R.id.mainLayout);

		FontsManager fontsManager = FontsManager.getInstance();

		this.searchButton = (Button) rootView.findViewById(R.id.searchButton);
		this.searchButton.setTypeface(fontsManager.getTypeFace(FontsManager.BLACK));

		this.searchType = (Spinner) rootView.findViewById(R.id.searchType);
		this.searchValue = (Spinner) rootView.findViewById(R.id.searchValue);

		SessionManager stateContainer = SessionManager.getInstance();

		// Results of an earlier search are restored first, so that init(false) further down can
		// show them without a download.
		if (stateContainer.contains("searchComics")) {
			this.comics = (List<Comic>) stateContainer.getState("searchComics");
		}

		SearchCacher cacher = SearchCacher.getInstance();

		// The value lists are fetched only when the cacher reports them expired; otherwise the
		// cached lists and selection are reused.
		if (cacher.isExpired()) {
			cacher.clear();

			if (getString(R.string.url_profile).equals("demo")) {
				this.url = getString(R.string.demo_url_get_spinner_value);
			} else {
				this.url = getString(R.string.production_url_get_spinner_value);
			}

			this.url = this.url.replace("%s", Util.getStoreLanguage(getActivity()));

			Message msg = new Message();
			msg.arg1 = STATUS_LOADING;
			this.searchHandler.sendMessage(msg);

			DownloadManager mDownloadManager = new DownloadManager(getActivity(),
					this.url, new DownloadManager.DownloadEventsListener() {
						@Override
						public void postProcessDownload(String result) {
							try {
								// Expects
								// {"all":{"genres":[...],"authors":[...],"series":[...],"tags":[...]}},
								// where each entry is an object turned into one SearchType.
								JsonObject tagsJson = JsonObject.readFrom(result);
								tagsJson = tagsJson.get("all").asObject();

								// A missing category makes get return null and throw, so later
								// categories are skipped; LOADED is still sent after the catch.
								for (String type : types) {
									JsonArray tagsArray = tagsJson.get(type).asArray();

									for (int i = 0; i < tagsArray.size(); ++i) {
										JsonValue val = tagsArray.get(i);
										JsonObject obj = val.asObject();

										SearchType searchType = JsonUtil.JsonObject2SearchType(obj);
										cacher.addType(type, searchType);
									}
								}

								// Preselects the first id of the current category; an empty list
								// makes get(0) throw, which leaves selectedId as it was.
								cacher.selectedId = cacher.getTypes(cacher.selectedType).get(0).id;
							} catch (Exception e) {
								Log.e(TAG, "result was: " + result);
								e.printStackTrace();
							}

							// Sent whether or not parsing worked, so the spinners are unlocked
							// either way.
							Message msg = new Message();
							msg.arg1 = STATUS_LOADED;
							searchHandler.sendMessage(msg);
						}

						@Override
						public void onPrepareDownload() {

						}

						@Override
						public void onFinishDownload(String result) {
							// The spinner listeners are attached only here, once the download is
							// done, so selections made before the lists arrive do not change the
							// cacher.
							searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1,
										int position, long arg3) {
									Message msg = new Message();
									msg.arg1 = STATUS_SETLIST;
									msg.obj = types[position];

									// Picking a category resets the value index to 0 and leaves
									// the list swap to the handler.
									cacher.selectedPosition = position;
									cacher.selectedType = types[position];
									cacher.selectedValue = 0;

									searchHandler.sendMessage(msg);
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {

								}
							});

							searchValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1,
										int position, long arg3) {
									// position indexes the list for selectedType, which matches
									// the adapter the handler built for that category.
									List<SearchType> searchTypes = cacher.getTypes(cacher.selectedType);

									if (searchTypes.size() > 0) {
										cacher.selectedId = searchTypes.get(position).id;
										cacher.selectedValue = position;
									} else {
										cacher.selectedId = "";
										cacher.selectedValue = 0;
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {

								}
							});
						}

						@Override
						public void onDownloadException(Exception e) {

						}
					});

			mDownloadManager.start();
		} else {
			// An empty cached list for selectedType gives the empty id, as its value listener does.
			// A selectedValue of -1 keeps the id chosen elsewhere, which onResume looks up.
			if (cacher.selectedValue != -1)
				cacher.selectedId = cacher.getTypes(cacher.selectedType).isEmpty() ? ""
						: cacher.getTypes(cacher.selectedType).get(0).id;
			// Restores the category chosen before the view was recreated.
			this.searchType.setSelection(cacher.selectedPosition);

			this.searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Message msg = new Message();
					msg.arg1 = STATUS_SETLIST;
					msg.obj = types[position];

					cacher.selectedPosition = position;
					cacher.selectedType = types[position];
					cacher.selectedValue = 0;

					searchHandler.sendMessage(msg);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			this.searchValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					List<SearchType> searchTypes = cacher.getTypes(cacher.selectedType);

					if (searchTypes.size() > 0) {
						cacher.selectedId = searchTypes.get(position).id;
						cacher.selectedValue = position;
					} else {
						cacher.selectedId = "";
						cacher.selectedValue = 0;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			// Shows the restored results, or downloads for the cached type and id when none are
			// held.
			this.init(false);

			// The value list is rebuilt from selectedPosition, and selectedType is set from the
			// same position, so the two always agree.
			ArrayAdapter<SearchType> adapter = new ArrayAdapter<SearchType>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				cacher.getTypes(this.types[cacher.selectedPosition])
			);

			this.searchValue.setAdapter(adapter);
			cacher.selectedType = this.types[cacher.selectedPosition];
			this.searchValue.setSelection(cacher.selectedValue);

			this.searchType.setEnabled(true);
			this.searchValue.setEnabled(true);

			this.progressBar1.setVisibility(View.INVISIBLE);
		}


		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty id means no value is chosen, so the click does nothing; otherwise
				// init(true) always downloads.
				if (!cacher.selectedId.equals("")) {
					init(true);
				}
			}
		});

		return rootView;
	}

	@Override
	public void init(boolean force) {
		if (force)
			this.onPrepareDownload();

		SessionManager stateContainer = SessionManager.getInstance();
		boolean mustReload = true;
		if (stateContainer.contains("searchComics")) {
			this.comics = (List<Comic>) stateContainer.getState("searchComics");

			mustReload = (this.comics == null);
		}
		if (force)
			mustReload = true;

		if (mustReload) {
			if (getString(R.string.url_profile).equals("demo")) {
				this.url = getString(R.string.demo_url_search_base);
			} else {
				this.url = getString(R.string.production_url_search_base);
			}

			SearchCacher cacher = SearchCacher.getInstance();

			// The type and id are appended after the language is filled in; with type "authors"
			// and id "42" the URL ends in "authors/42".
			this.url = this.url.replace("%s", Util.getStoreLanguage(getActivity()))
				+ cacher.selectedType + "/" + cacher.selectedId;

			DownloadManager mDownloadManager = new DownloadManager(getActivity(),
					this.url, this);

			mDownloadManager.start();
		} else {
			// Cached results are shown without a download, whatever type and id are selected now.
			this.onFinishDownload(null);
		}
	}

	@Override
	public void onResume() {
		SearchCacher cacher = SearchCacher.getInstance();
		// Runs only while the value lists are unexpired. After restoring the value position it
		// installs the same listeners as onCreateView, which replace the earlier ones, and then
		// runs a search.
		if (!cacher.isExpired()) {
			// Restore the position of the selected value from its id
			if (cacher.selectedValue == -1) {
				List<SearchType> searchTypes = cacher.getTypes(cacher.selectedType);
				int position = 0;
				// For ids ["a","b","c"] and selectedId "b" the loop stops at s = 1; an id that is
				// not found leaves position 0.
				for (int s = 0; s < searchTypes.size(); ++s) {
					if (searchTypes.get(s).id.equals(cacher.selectedId)) {
						position = s;
						break;
					}
				}

				cacher.selectedValue = position;
			}

			this.searchType.setSelection(cacher.selectedPosition);

			this.searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Message msg = new Message();
					msg.arg1 = STATUS_SETLIST;
					msg.obj = types[position];

					cacher.selectedPosition = position;
					cacher.selectedType = types[position];
					cacher.selectedValue = 0;

					searchHandler.sendMessage(msg);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			this.searchValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					List<SearchType> searchTypes = cacher.getTypes(cacher.selectedType);

					if (searchTypes.size() > 0) {
						cacher.selectedId = searchTypes.get(position).id;
						cacher.selectedValue = position;
					} else {
						cacher.selectedId = "";
						cacher.selectedValue = 0;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			// Downloads again on every resume with the current type and id, even when results are
			// held.
			this.init(true);

			ArrayAdapter<SearchType> adapter = new ArrayAdapter<SearchType>(
				getActivity(),
				android.R.layout.simple_spinner_item,
				cacher.getTypes(this.types[cacher.selectedPosition])
			);

			this.searchValue.setAdapter(adapter);
			cacher.selectedType = this.types[cacher.selectedPosition];
			this.searchValue.setSelection(cacher.selectedValue);

			this.searchType.setEnabled(true);
			this.searchValue.setEnabled(true);

			this.progressBar1.setVisibility(View.INVISIBLE);
		}

		super.onResume();
	}

	@Override
	public void onPrepareDownload() {
		this.mGridView.setVisibility(View.INVISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);

		this.background.setImageResource(R.drawable.loader);
		this.mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.loading)));
	}

	@Override
	public void onFinishDownload(String result) {
		try {
			this.mGridView.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.INVISIBLE);

			this.background.setImageResource(R.drawable.back);
			this.mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));

			this.mAdapter = new ComicStoreAdapter(getActivity(), this.comics);
			this.mGridView.setAdapter(this.mAdapter);
		} catch (Exception e2) {
			e2.printStackTrace();

			// The toast and the timestamp are wrapped again, so a failure there is swallowed as
			// well.
			try {
				Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();

				// Mark the content as expired so it is reloaded on next access
				this.lastAccess = new Date().getTime() - MainActivity.TIMEOUT - 100;
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onDownloadException(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void postProcessDownload(String result) {
		this.comics = new ArrayList<Comic>();

		try {
			JsonObject comicsJson = JsonObject.readFrom(result);

			// A missing "comics" key is accepted and gives an empty list, which is shown but not
			// cached.
			if (comicsJson.get("comics") != null) {
				JsonArray comicsArray = comicsJson.get("comics").asArray();

				for (int i = 0; i < comicsArray.size(); ++i) {
					JsonValue val = comicsArray.get(i);
					JsonObject obj = val.asObject().get("comic").asObject();

					Comic comic = JsonUtil.JsonObject2Comic(obj);

					this.comics.add(comic);
				}
			}

			if (this.comics != null && this.comics.size() > 0) {
				SessionManager stateContainer = SessionManager.getInstance();
				stateContainer.addState("searchComics", comics);
			}
		} catch (Exception e) {
			// On failure comics keeps the entries parsed before the error, and nothing is cached.
			Log.e(this.TAG, "result was: " + result);
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		SessionManager stateContainer = SessionManager.getInstance();
		// Writes even a null or empty list under the key that init and onCreateView read back.
		stateContainer.addState("searchComics", comics);
	}
}
