/*
 * Runs the store's main screen: four pages (featured, free, latest, search) in a ViewPager kept in
 * step with action bar tabs. The page fragments live in one list shared through SessionManager
 * under "fragmentList". onCreate, the pager adapter, tab selection and result handling each reload
 * that list from the session, or rebuild it with initFragments, when the field is null. The chosen
 * page is stored under "selectedFragment" and reapplied in onResume. Billing results for request
 * 12346 refresh every page's adapter, and results for 12345 start a download or redraw the current
 * page.
 */
package it.calsalix.manicomix.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.fragments.BaseFragment;
import it.calsalix.manicomix.fragments.FeaturedFragment;
import it.calsalix.manicomix.fragments.FeaturedPhoneFragment;
import it.calsalix.manicomix.fragments.FreeFragment;
import it.calsalix.manicomix.fragments.LatestFragment;
import it.calsalix.manicomix.fragments.SearchFragment;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.ConnectionManager;
import it.calsalix.manicomix.helpers.FontsManager;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.DiskCache;
import it.calsalix.manicomix.utils.UrlCache;
import it.calsalix.manicomix.utils.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends BaseActivity implements ActionBar.TabListener{
	
    private String TAG = "MainActivity";
    /**
     * Idle time in milliseconds: 5 × 60 × 1000 = 300000, five minutes. onTabSelected reloads a
     * page whose fragment was last accessed longer ago than this.
     */
    public static long TIMEOUT = 5 * 60 * 1000;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Index of the page to show. It is read back from the session's "selectedFragment" when
     * present, otherwise it is 0.
     */
    int selectedFragment = 0;
    /**
     * Order matches the tabs (featured, free, latest, search), since fragments are looked up by
     * tab or pager position.
     */
    private List<Fragment> fragmentList;
    /**
     * Flips on every showNoConnectionDialog call, so the dialog appears only on alternate calls.
     * When offline, onCreate shows it and the onResume right after it skips it.
     */
    private boolean yetDisplayed = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		final ActionBar actionBar = getActionBar();
		
		// Both caches are initialised with this context and emptied on every creation of the
		// activity.
		DiskCache.getInstance().init(this).clear();
		UrlCache.getInstance().init(this).clear();
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_background));
		
		// The screen_type resource tells phones from larger screens; phones are locked to
		// portrait.
		if (getString(R.string.screen_type).equals("phone")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Util.getStoreLanguage(this);
		
		SessionManager mSessionManager = SessionManager.getInstance();
		// The flag is removed before the dialog shows, so the language prompt appears only once.
		if (mSessionManager.contains("firstTime")) {
			mSessionManager.removeState("firstTime");
			showFirstTimeDialog();
		}
		
    	final FontsManager fontsManager = FontsManager.getInstance();
		fontsManager.init(this);
		
		final ComicDownloader mComicDownloader = ComicDownloader.getInstance();
		mComicDownloader.init(this);
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With four pages and a limit of 3 pages on each side of the current one, every page stays
		// attached whichever is shown.
		mViewPager.setOffscreenPageLimit(3);
		
		// Fade pages in and out while swiping
		mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View v, float pos) {
            	// Alpha falls linearly with distance from the centre: pos 0 gives 1 (opaque), pos
            	// ±0.5 gives 0.5, and pos ±1 gives 0.
            	float invt = Math.abs(Math.abs(pos) - 1);
            	v.setAlpha(invt);
            }
        });

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step with swipes. Selecting the tab runs onTabSelected,
				// which points the pager at the same position.
				actionBar.setSelectedNavigationItem(position);
			}
		});
		
		Util.populateLibrary(this);
		Util.getWishList(this);
		
		ConnectionManager mConnectionManager = new ConnectionManager(this);
		// Offline, the dialog is shown and billing, fragment setup and tab creation are all
		// skipped.
		if (!mConnectionManager.isAvailable()){
			showNoConnectionDialog();
		}else{
		
			// Ask the billing activity for the owned items
			Intent billingIntent = new Intent(this, BillingActivity.class);
			billingIntent.putExtra("BILLING_ACTION", BillingActivity.ACTION_GET_OWNED);
			
			// Request code 12346 is matched in onActivityResult, which refreshes all page adapters
			// once owned comics are known.
			startActivityForResult(billingIntent, 12346);
			
			// A fresh start builds new fragments. After recreation, the list saved in the session
			// by onSaveInstanceState is reused.
			if(savedInstanceState == null) {
			
				initFragments();
			
			}else{
				fragmentList = (List<Fragment>)SessionManager.getInstance().getState("fragmentList");
			}
			
			selectedFragment = 0;
			if(mSessionManager.contains("selectedFragment")) {
			
				selectedFragment = (Integer)mSessionManager.getState("selectedFragment");
			
			}
	
			// Tabs must be added in the same order as fragmentList, because onTabSelected indexes
			// the list by tab position.
			actionBar.addTab(
					actionBar.newTab().setText(R.string.tab_featured).setTabListener(this));
			actionBar.addTab(
					actionBar.newTab().setText(R.string.tab_free).setTabListener(this));
			actionBar.addTab(
					actionBar.newTab().setText(R.string.tab_latest).setTabListener(this));
	        actionBar.addTab(
	               actionBar.newTab().setText(R.string.tab_search).setTabListener(this));
	
			// Changing the pager page fires onPageSelected, which selects the matching tab.
			mViewPager.setCurrentItem(selectedFragment);
		}
	}
	
    /**
     * Empties both caches and builds a new list of four fragments, with the featured variant
     * chosen by screen_type. It then publishes the list in the session, replacing any earlier one.
     */
    private void initFragments(){
    	
    	DiskCache.getInstance().clear();
		UrlCache.getInstance().clear();
        
        fragmentList = new Vector<Fragment>();
        
        if (getString(R.string.screen_type).equals("phone")){

        	FeaturedPhoneFragment mFeaturedFragment = new FeaturedPhoneFragment();
        	fragmentList.add(mFeaturedFragment);

        }else{

        	FeaturedFragment mFeaturedFragment = new FeaturedFragment();
        	fragmentList.add(mFeaturedFragment);

        }

    	FreeFragment mFreeFragment = new FreeFragment();
        fragmentList.add(mFreeFragment);

    	LatestFragment mLatestFragment = new LatestFragment();
        fragmentList.add(mLatestFragment);
        
        SearchFragment mSearchFragment = new SearchFragment();
        fragmentList.add(mSearchFragment);

        SessionManager stateContainer = SessionManager.getInstance();
        stateContainer.addState("fragmentList", fragmentList);
        
    }
    
	/**
	 * Reloads stale pages. For example, with lastAccess at t, choosing the tab at t + 360000 ms
	 * exceeds TIMEOUT (300000), so the fragment is re-initialised and both caches are cleared.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
		if (fragmentList == null) {
			fragmentList = (List<Fragment>)SessionManager.getInstance().getState("fragmentList");
			if (fragmentList == null) {
				initFragments();
			}
		}
		
		BaseFragment fragment = (BaseFragment)fragmentList.get(tab.getPosition());
		long now = new Date().getTime();
		// Zero means the fragment was never stamped, so its first visit starts the clock instead
		// of counting as stale.
		if(fragment.lastAccess == 0) {
			fragment.lastAccess = now;
		}
		
		if (now - fragment.lastAccess > TIMEOUT) {
			try {
				fragment.lastAccess = now; 
				fragment.init(true);
				
				DiskCache.getInstance().clear();
				UrlCache.getInstance().clear();
				
			} catch(RuntimeException ex) {
				
				// If re-initialisation throws a RuntimeException, the whole fragment list is
				// rebuilt and republished in the session.
				initFragments();
				
			}
		}
		
		// The adapter's first update runs once per fragment; clearing firstTime stops it on later
		// selections.
		if(fragment != null && fragment.getAdapter() != null && fragment.firstTime) {
			fragment.getAdapter().update(0, 4);
			fragment.firstTime = false;
		}
		
		// Kept for onResume, which also runs after a dialog-like activity that does not save state.
		SessionManager.getInstance().addState("selectedFragment", tab.getPosition());
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	
	/**
	 * Saves the list and the current page in the session rather than in the bundle. Nothing is
	 * stored when the list was never built.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(fragmentList != null) {
			SessionManager stateContainer = SessionManager.getInstance();
			stateContainer.addState("fragmentList", fragmentList);
			stateContainer.addState("selectedFragment", mViewPager.getCurrentItem());
		}
	}
	
    /**
     * Serves pages from the shared fragment list. It reloads the list from the session, or
     * rebuilds it, whenever the field is null, so the pager never meets a null list.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

    	public SectionsPagerAdapter(FragmentManager fm) {
    		super(fm);
    	}

    	@Override
		public Fragment getItem(int position) {
			if(fragmentList == null) {
				SessionManager stateContainer = SessionManager.getInstance();
				fragmentList = (List<Fragment>)stateContainer.getState("fragmentList");
				if (fragmentList == null) {
					initFragments();
				}
			}
			
			return fragmentList.get(position);
		}

    	@Override
    	public int getCount() {
			if(fragmentList == null) {
				SessionManager stateContainer = SessionManager.getInstance();
				fragmentList = (List<Fragment>)stateContainer.getState("fragmentList");
			}
			
			if (fragmentList == null) {
				initFragments();
			}
			
    		// Right after initFragments this is 4.
    		return fragmentList.size();
    	}
    }

	@Override
	public void onBackPressed() {
		
		SessionManager mSessionManager = SessionManager.getInstance();
        // When the session holds "backActivity", Back returns to the comic detail screen using the
        // stored product id and title. The flag is removed, so the next Back closes this activity
        // with a fade.
        if(mSessionManager.contains("backActivity")) {

                Intent intent = new Intent(this,ComicDetailActivity.class);
                intent.putExtra("storeproductid", (String)mSessionManager.getState("storeProductId"));
                intent.putExtra("comicTitle", (String) mSessionManager.getState("comicTitle"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mSessionManager.removeState("backActivity");
                startActivity(intent);

        }else{
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        }

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		
		ConnectionManager mConnectionManager = new ConnectionManager(this);
		if (!mConnectionManager.isAvailable()){
			showNoConnectionDialog();
		}
        
        SessionManager mSessionManager = SessionManager.getInstance();
        
        // The list is gone from the session after refresh clears it, for example; recreating the
        // activity rebuilds everything.
        if(!mSessionManager.contains("fragmentList")){
        	this.recreate();
        }
        
		if(mSessionManager.contains("selectedFragment")) {
			selectedFragment = (Integer)mSessionManager.getState("selectedFragment");
		}
		
		// Reapplies the page stored by onTabSelected or onSaveInstanceState, so returning from
		// another activity shows the same tab.
		mViewPager.setCurrentItem(selectedFragment);
		
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 12345 with RESULT_OK starts the download in the adapter of the page
		// currently shown.
		if (resultCode == Activity.RESULT_OK && requestCode == 12345){
			
			int position = mViewPager.getCurrentItem();
			
			if (fragmentList == null) {
				fragmentList = (List<Fragment>)SessionManager.getInstance().getState("fragmentList");
				if (fragmentList == null) {
					initFragments();
				}
			}
			
			BaseFragment fragment = (BaseFragment)fragmentList.get(position);
			fragment.getAdapter().startDownload();
			
		}else if (resultCode == Activity.RESULT_CANCELED &&  requestCode == 12345){
			
			int position = mViewPager.getCurrentItem();
			
			if (fragmentList == null) {
				fragmentList = (List<Fragment>)SessionManager.getInstance().getState("fragmentList");
				if (fragmentList == null) {
					initFragments();
				}
			}
			
			BaseFragment fragment = (BaseFragment)fragmentList.get(position);
			fragment.getAdapter().notifyDataSetChanged();
			
		}else if (resultCode == Activity.RESULT_OK && requestCode == 12346){
			SessionManager mSessionManager = SessionManager.getInstance();
			Map<String,Purchase> purchased = (HashMap<String,Purchase>)mSessionManager.getState("ownedComics");
			
			invalidateOptionsMenu();
			
			if (purchased != null ){
			
				try{
					// Reads the list straight from the session, not through the field.
					List<Fragment> fragmentList = (List<Fragment>)SessionManager.getInstance().getState("fragmentList");
					for (Fragment singleFragment: fragmentList){
						BaseFragment fragment = (BaseFragment)singleFragment;
						
						ComicAdapter adapter = fragment.getAdapter();
						
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public void refresh(){
		SessionManager mSessionManager = SessionManager.getInstance();
		// Clearing the session drops every stored state, including "fragmentList", so the
		// recreated activity builds fresh fragments.
		mSessionManager.clear();
		this.recreate();
		
		super.refresh();
	}
	
	private void showNoConnectionDialog() {
		
		if (yetDisplayed){
			yetDisplayed = false;
			
		}else{
			yetDisplayed = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    String title = getString(R.string.no_connection_title);
		    builder.setTitle(title);
	
		    String content = getString(R.string.no_connection);
		    builder.setMessage(content);
		    
		    // Offline fallback: OK closes this screen and opens LibraryWishlistActivity with
		    // CLEAR_TOP, storing 0 under "selectedLibraryFragment" first.
		    builder.setPositiveButton(getString(R.string.language_popup_btn_ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User clicked OK button
		        	   dialog.dismiss();
		        	   
		       			Intent intent = new Intent(MainActivity.this, LibraryWishlistActivity.class);
		    			SessionManager mSessionManager = SessionManager.getInstance();
		    			mSessionManager.addState("selectedLibraryFragment", 0);
		    			
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			
		    			startActivity(intent);
		    			finish();
		           }
		       });

		    AlertDialog alert = builder.create();
		    
		    alert.show();
		}		
	}
	
	/**
	 * Both buttons store a language derived from the device locale: "it" gives ITALIANO and any
	 * other language gives ENGLISH, e.g. "en" gives ENGLISH. The negative button then also opens
	 * LanguageSettingsActivity.
	 */
	private void showFirstTimeDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    String title = getString(R.string.language_popup_title);
	    builder.setTitle(title);

	    String content = getString(R.string.language_popup_text);
	    builder.setMessage(content);
	    
	    final String systemLanguage = Locale.getDefault().getLanguage();
	    
	    builder.setPositiveButton(getString(R.string.language_popup_btn_ok), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               // User clicked OK button
	        	   Util.saveStoreLanguage(MainActivity.this, systemLanguage.equals("it") ? LanguageSettingsActivity.ITALIANO : LanguageSettingsActivity.ENGLISH);
	        	   dialog.dismiss();
	           }
	       });
	    
	    builder.setNegativeButton(getString(R.string.language_popup_btn_change), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   Util.saveStoreLanguage(MainActivity.this, systemLanguage.equals("it") ? LanguageSettingsActivity.ITALIANO : LanguageSettingsActivity.ENGLISH);
	        	   dialog.dismiss();
	        	   Intent intent = new Intent(MainActivity.this, LanguageSettingsActivity.class);
					startActivity(intent);
	           }
	       });

	    AlertDialog alert = builder.create();
	    
	    alert.show();
	}
	
}
