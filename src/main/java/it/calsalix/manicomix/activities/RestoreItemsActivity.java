/*
 * Shows the comics the user owns but has not stored locally, and lets them pick some to download
 * again. Owned purchases come from the session's "ownedComics"; when absent, BillingActivity is
 * started with request 12347 and process runs after it returns OK. process asks the server,
 * through a DownloadManager, for owned ids that are neither in the library nor downloading or
 * queued. The download callbacks show a loader, parse the JSON into comics and fill the grid. A
 * long press opens a contextual action mode whose restore action enqueues the selected comics
 * together with their purchase data.
 */
package it.calsalix.manicomix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.adapters.RestoreItemsAdapter;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.DownloadManager;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RestoreItemsActivity extends BaseActivity implements DownloadManager.DownloadEventsListener {

    private GridView mGridView;
    private ProgressBar progressBar;
	protected ImageView background;
	protected RelativeLayout mainLayout;
    /**
     * Filled by postProcessDownload and shown by onFinishDownload; set to null when parsing fails.
     */
    private List<Comic> comics;
    private RestoreItemsAdapter mAdapter;
    /**
     * Maps product id to Purchase; null until read from the session.
     */
    private Map<String, Purchase> purchased = null;
    private String TAG = "RestoreItemsActivity";
    /**
     * Non-null while the contextual action mode is open; onLongClick uses it to avoid opening a
     * second one.
     */
    public ActionMode mActionMode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_item);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        
    	if (getString(R.string.screen_type).equals("phone")){
    		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        
        mGridView = (GridView)findViewById(R.id.libraryGridView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        background = (ImageView)findViewById(R.id.background);
        mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_transparent_background));

        // Inflate a custom title view for the action bar.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customActionBarView = inflater.inflate(
                R.layout.title_view, null);
        
        TextView mTitle = (TextView) customActionBarView.findViewById(R.id.title);
        mTitle.setText(getString(R.string.restore_items));
        
        getActionBar().setCustomView(customActionBarView);

        purchased = (Map<String, Purchase>) SessionManager.getInstance().getState("ownedComics");
        
		// Without cached purchases, the grid is hidden behind a progress bar until BillingActivity
		// answers.
		if (purchased == null){
	        
			mGridView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			
			// Ask the billing activity for the owned items
			Intent billingIntent = new Intent(this, BillingActivity.class);
			billingIntent.putExtra("BILLING_ACTION", BillingActivity.ACTION_GET_OWNED);
			
			startActivityForResult(billingIntent, 12347);
        }else{
        	process();
        }

    }
    
    private void process(){
    	
    	Util.populateLibrary(this);

    	// populateLibrary runs first. The library's product ids then form the list of comics
    	// already present.
    	List<ComicDetail> library = (List<ComicDetail>) SessionManager.getInstance().getState("library");
    	List<String> downloaded = new Vector<String>();
    	if (library != null){

			for (ComicDetail comicDetail:library){
				downloaded.add(comicDetail.storeproductid);
			}
    	}
    	ComicDownloader downloader = ComicDownloader.getInstance();
    	
    	// Ids are joined with a trailing '&'. For example, owned {a, b, c} with a in the library
    	// gives "b&c&", in the map's key order.
    	String storeProductId = "";
    	if (purchased != null){
    		for (String pId : purchased.keySet()) {
    			if (!downloaded.contains(pId) && !downloader.isDownloading(pId) && !downloader.isWaiting(pId)){
    				storeProductId += pId +"&" ;
    			}
     		}
    	}
    	
		String url;
		String urlProfile = getString(R.string.url_profile);
		
		// The url_profile resource picks the demo or production endpoint.
		if(urlProfile.equals("demo")) {
		
			url = getString(R.string.demo_url_comic_by_id);
			
		}else{
		
			url = getString(R.string.production_url_comic_by_id);
		}

		url += storeProductId;
    	
    	// The request runs whenever any purchase exists, even when every id was filtered out and
    	// nothing was appended.
    	if (purchased != null && purchased.size() > 0){
    		
    		// "%s" in the URL is replaced by the store language, and this activity receives the
    		// download callbacks.
    		DownloadManager mDownloadManager = new DownloadManager(this, url.replace("%s", Util.getStoreLanguage(this)), this);
    		mDownloadManager.start();
    	}else{
    		// With no purchases, a message replaces the grid and the progress bar, and the normal
    		// background is restored.
    		TextView message = (TextView) findViewById(R.id.message);
    		message.setText("No purchased items");
    		message.setVisibility(View.VISIBLE);
    		
			mGridView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));
    	}
    }
    
	/**
	 * Starts the contextual action mode on a long press. It returns false, leaving the press
	 * unconsumed, when a mode is already open.
	 */
	public final boolean onLongClick(View view) {
		if (mActionMode != null) {
		    return false;
		}
		
		// Start the CAB using the ActionMode.Callback
		mActionMode = this.startActionMode(mActionModeCallback);
		view.setSelected(true);
		return true;
	}

    /**
     * Drives the contextual action bar over the adapter's selection, relying on the mAdapter that
     * onFinishDownload creates.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			// Inflate a menu resource providing context menu items
		    MenuInflater inflater = mode.getMenuInflater();
		    inflater.inflate(R.menu.restore_menu, menu);
		    
		    // Clears any earlier selection, so each mode starts empty.
		    mAdapter.resetSelected();
		    
		    return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Respond to clicks on the actions in the CAB
			
		    switch (item.getItemId()) {
		        case R.id.action_restore:
		        	ComicDownloader downloader = ComicDownloader.getInstance().init(getBaseContext());

		        	List<Comic> selectedComics = mAdapter.getSelectedItems();
		        	
		        	for(Comic comic:selectedComics){
		        		// Each comic's purchase is looked up by product id. Its original JSON and
		        		// signature go to the downloader before the comic is queued, and the
		        		// adapter is registered to observe progress.
		        		Purchase purchase = purchased.get(comic.storeproductid);
		        		
			        	ComicDownloader.getInstance().addPurchaseData(comic.storeproductid, new String[] { purchase.getOriginalJson(), purchase.getSignature() });
			        	ComicDownloader.getInstance().observe(mAdapter);
			        	downloader.enqueue(comic);
		        	}
		        	
		            mode.finish(); // Action picked, so close the CAB

		            return true;
		        default:
		            return false;
		    }
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		    // Cleared so the next long press can open a new mode; selection is then disabled and
		    // the grid redrawn.
		    mActionMode = null;
		    // Return the CAB to its default state
		    mAdapter.canSelect = false;
		    mAdapter.notifyDataSetChanged();
		    
		}
    	
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		// The billing result for the request made in onCreate; the flow continues in process.
		if (resultCode == Activity.RESULT_OK && requestCode == 12347){
			
			invalidateOptionsMenu();
			
			process();
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {

		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onPrepareDownload() {
		
		// Loading state: the grid is hidden, and the progress bar and loader background are shown.
		mGridView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		background.setImageResource(R.drawable.loader);
		mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.loading)));
		
	}

	@Override
	public void onFinishDownload(String result) {

		try {
	        mGridView.setVisibility(View.VISIBLE);
	        progressBar.setVisibility(View.INVISIBLE);
			background.setImageResource(R.drawable.back);
			mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));
	        mAdapter = new RestoreItemsAdapter(this, comics);
	        
	        mGridView.setAdapter(mAdapter);
	        
	        // Nothing left to download
	        if (comics.size() == 0){
	    		// Every owned comic is already present or pending, so a message replaces the empty
	    		// grid.
	    		TextView message = (TextView) findViewById(R.id.message);
	    		message.setText(getString(R.string.all_downloaded));
	    		message.setVisibility(View.VISIBLE);
	    		
	    		mGridView.setVisibility(View.INVISIBLE);
	    		progressBar.setVisibility(View.INVISIBLE);
	    		background.setImageResource(R.drawable.back);
	    		mainLayout.setBackgroundColor(Color.parseColor(getString(R.color.normal)));
	        }
			
		}catch (Exception e){
			// Any failure while filling the grid is printed and reported with an error toast.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void postProcessDownload(String result) {

		// The list is created before parsing. A parse failure leaves it null, so onFinishDownload
		// shows the error.
		comics = new ArrayList<Comic>();
		
		try{
		
			// Expects a root object whose "comics" array holds objects, each wrapping a "comic"
			// object that JsonUtil converts.
			JsonArray comicsArray = JsonObject.readFrom(result).get("comics").asArray();
			
			for (int i=0; i<comicsArray.size(); i++) {
				JsonValue val = comicsArray.get(i);
				JsonObject obj = val.asObject().get("comic").asObject();
				
				Comic comic = JsonUtil.JsonObject2Comic(obj);
				
				comics.add(comic);
			}		
			
		}catch (Exception e){

			// Logs the raw response; the list is then nulled, so partly parsed comics are
			// discarded.
			Log.e(TAG, "result was: "+result);
			e.printStackTrace();
			comics = null;
		}
		
	}

	@Override
	public void onDownloadException(Exception ex) {
		ex.printStackTrace();		
	}
	
}
