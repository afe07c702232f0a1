/*
 * Shows the user's wishlisted comics in a grid, reusing a list kept in SessionManager or
 * downloading it again. onCreateView and onResume check connectivity and, when online, call
 * init(false). init either builds a request URL from the wishlist ids and starts a DownloadManager
 * with this fragment as listener, or goes straight to onFinishDownload with the cached list.
 * postProcessDownload parses the JSON reply into the comics field and saves a nonempty list under
 * "wishlistComics". onFinishDownload restores the normal look, binds a WishlistAdapter and clears
 * the initing flag that keeps init calls from overlapping.
 */
package it.calsalix.manicomix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import it.calsalix.manicomix.adapters.WishlistAdapter;
import it.calsalix.manicomix.helpers.ConnectionManager;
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

public class WishlistFragment extends BaseFragment implements DownloadManager.DownloadEventsListener {

    private GridView mGridView;
    private ProgressBar progressBar;

    private List<Comic> comics;
    private WishlistAdapter mAdapter;

    private View rootView;

    private String TAG = "WishlistFragment";

    /**
     * Reassigned from the chosen template at the start of each reload, so ids appended by an
     * earlier init do not pile up.
     */
    private String url = "";

    {
        // lastAccess is inherited from BaseFragment; each new instance starts it at zero, and
        // onFinishDownload moves it back in time when binding fails.
        lastAccess = 0;
    }
    
    @Override
    public ComicAdapter getAdapter() {
        // Stays null until the first onFinishDownload has run.
        return mAdapter;
    }

    @Override
    public void refreshContent() {
        // Guards against a refresh arriving before any adapter has been bound.
        if(mAdapter!=null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is fragment_free, so the view ids below come from that layout.
        rootView = inflater.inflate(R.layout.fragment_free, container, false);
        mGridView = (GridView)rootView.findViewById(R.id.freeGridView);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        background = ((ImageView)rootView.findViewById(R.id.background));
        mainLayout = (RelativeLayout)rootView.findViewById(R.id.mainLayout);

        ConnectionManager mConnectionManager = new ConnectionManager
                (getActivity());

        // Offline, nothing is fetched: the grid shows whatever it already holds, which is empty on
        // first creation.
        if(!mConnectionManager.isAvailable()) {
            mGridView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            background.setImageResource(R.drawable.back);
            mainLayout.setBackgroundColor((Color.parseColor( getString(R.color.normal) )));
        } else {
            init(false);
        }

        return rootView;
    }

    /**
     * Set by init and cleared only at the end of onFinishDownload. If onFinishDownload is never
     * reached, the flag stays true and every later init returns at once.
     */
    boolean initing = false;
    @Override
    public void init(boolean force) {

        //if I'm calling has not finished yet, I return
        if(initing) return;
    	initing = true;

        // A forced reload switches to the loading look before anything else happens.
        if(force) {
            onPrepareDownload();
        }

        SessionManager stateContainer = SessionManager.getInstance();
        // Stays true unless a list is saved and no "refreshWishlist" marker is set; a saved null
        // counts as no list.
        boolean mustReload = true;
        if(stateContainer.contains("wishlistComics") &&
                !stateContainer.contains("refreshWishlist")) {
            comics = (List<Comic>) stateContainer.getState("wishlistComics");
            if(comics==null)
                mustReload = true;
            else
                mustReload = false;
        }
        // Forcing reloads even when a valid cached list exists.
        if(force) mustReload = true;
        // The marker is consumed here, so one refresh request causes exactly one reload.
        stateContainer.removeState("refreshWishlist");

        if(mustReload) {

            if(getString(R.string.url_profile).equals("demo"))
                url = getString(R.string.demo_url_comic_by_id);
            else
                url = getString(R.string.production_url_comic_by_id);

            // After "%s" is replaced by the store language, each wishlist id is appended with a
            // trailing "&". For example, ids "12" and "34" add "12&34&"; an empty wishlist leaves
            // the bare template URL, which is still downloaded.
            url = url.replace("%s", Util.getStoreLanguage(getActivity()));

            List<String> wishlist = Util.getWishList(getActivity());
            for (String element : wishlist) {
                url = url + element + "&";
            }

            DownloadManager mDownloadManager = new DownloadManager(getActivity(), url, this);
            mDownloadManager.start();
        } else {
            // The cached list is already in comics, so binding can happen without a download and
            // null is passed as the result.
            onFinishDownload(null);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	ConnectionManager mConnectionManager = new ConnectionManager
                (getActivity());

        // On first display, onCreateView has already called init. This second call either returns
        // because initing is still set during the download, or reuses the saved list.
        if(!mConnectionManager.isAvailable()) {
            mGridView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            background.setImageResource(R.drawable.back);
            mainLayout.setBackgroundColor((Color.parseColor( getString(R.color.normal) )));
    	} else {
            init(false);
    	}
    }

    @Override
    public void onPrepareDownload() {
        // The grid is hidden and the loader image and loading colour are shown until
        // onFinishDownload swaps them back.
        mGridView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        background.setImageResource(R.drawable.loader);
        mainLayout.setBackgroundColor((Color.parseColor( getString(R.color.loading) )));
    }

    @Override
    public void onFinishDownload(String result) {
        try {
            mGridView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            background.setImageResource(R.drawable.back);
            mainLayout.setBackgroundColor((Color.parseColor( getString(R.color.normal) )));

            // Binds whatever comics holds now: the cached list, the newly parsed one, or null
            // after a failed parse.
            mAdapter = new WishlistAdapter(getActivity(), comics);

            mGridView.setAdapter(mAdapter);
        } catch (Exception e){
            e.printStackTrace();
            try {
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                
                // Sets lastAccess to 100 ms further back than MainActivity.TIMEOUT before now. Any
                // error raised while showing the toast is ignored.
                lastAccess = (new Date().getTime()) - MainActivity.TIMEOUT - 100;
            } catch (Exception e1) {} 
        }

    	// Reached on both success and failure, so the next init can run.
    	initing = false;
    }

    @Override
    public void onDownloadException(Exception e) {
        // Only logs the error; initing is not reset here.
        e.printStackTrace();
    }

    @Override
    public void postProcessDownload(String result) {

        // The list is replaced before parsing. If parsing fails midway, it is left null, so the
        // next init downloads it again.
        comics = new ArrayList<>();
        try {

            // Expects a reply shaped like {"comics":[{"comic":{...}}, ...]}; any other shape
            // throws and falls into the catch below.
            JsonArray comicsArray = JsonObject.readFrom(result).get("comics").asArray();
            for (int i=0; i<comicsArray.size(); i++){
                JsonValue val = comicsArray.get(i);
                JsonObject obj = val.asObject().get("comic").asObject();

                Comic comic = JsonUtil.JsonObject2Comic(obj);

                comics.add(comic);
            }
            // An empty result is not stored, so SessionManager keeps whatever list it held before.
            if(comics != null  && comics.size() > 0){
                SessionManager stateContainer = SessionManager.getInstance();
                stateContainer.addState("wishlistComics", comics);

            }

        } catch (Exception e){
            Log.e(TAG, "result was: " + result);
            e.printStackTrace();
            comics = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SessionManager stateContainer = SessionManager.getInstance();
        // Saves comics even when it is null; a saved null makes the next init download again.
        stateContainer.addState("wishlistComics", comics);

    }

    /**
     * Shows a one-button alert with the no-connection title and message; OK only dismisses it.
     */
    private void showNoConnectionDialog() {
        // build a dialog box to warn the user
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // handle title and message
        String title = getString(R.string.no_connection_title);
        builder.setTitle(title);
        String content = getString(R.string.no_connection);
        builder.setMessage(content);

        // if Ok: just close the dialog!
        builder.setPositiveButton(getString(R.string.language_popup_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // create dialog and show
        AlertDialog alert = builder.create();
        alert.show();
    }

}
