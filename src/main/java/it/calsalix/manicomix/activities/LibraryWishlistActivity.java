/*
 * Shows the user's comic library and wishlist as two swipeable pages under matching action bar
 * tabs. The two page fragments are kept in the SessionManager singleton under
 * "fragmentLibraryList", so a recreated activity reuses them. The pager adapter and tab listener
 * rebuild the list lazily when it is missing. Selecting a tab reloads that page's content once
 * TIMEOUT has passed since its last access. A long press opens a contextual action bar whose
 * delete action removes the selected library comics after a confirmation dialog.
 */
package it.calsalix.manicomix.activities;

import android.app.ActionBar;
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
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.adapters.ComicAdapter;
import it.calsalix.manicomix.adapters.LibraryAdapter;
import it.calsalix.manicomix.fragments.BaseFragment;
import it.calsalix.manicomix.fragments.LibraryFragment;
import it.calsalix.manicomix.fragments.WishlistFragment;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.DiskCache;
import it.calsalix.manicomix.utils.UrlCache;
import it.calsalix.manicomix.utils.Util;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class LibraryWishlistActivity extends BaseActivity implements
        ActionBar.TabListener {

    private String TAG = "LibraryWishlistActivity";

    /**
     * Both lists are read from the SessionManager keys "library" and "wishlist" right after the
     * Util calls in onCreate; library is read again after a deletion and passed to
     * mLibraryAdapter.
     */
    private List<ComicDetail> library;
    private List<Comic> wishlist;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section
     * contents.
     */
    ViewPager mViewPager;
    /**
     * Index of the page to show: 0 is the library, 1 the wishlist. It is restored from the session
     * key "selectedLibraryFragment" written in onSaveInstanceState.
     */
    int selectedFragment = 0;
    /**
     * Position i holds the fragment for tab and page i, and code casts index 0 to LibraryFragment.
     * The same list object is stored in the session, and it can be null after a restore if the
     * session was cleared.
     */
    private List<Fragment> fragmentList;
    /**
     * One adapter instance is shared by the library fragment and the action mode callback, so
     * selections made in the list are the ones deleted.
     */
    private LibraryAdapter mLibraryAdapter;
    /**
     * 1000 * 60 * 5 = 300000 ms, so a tab reloads when it is reselected more than five minutes
     * after its last access.
     */
    public static long TIMEOUT = 1000 * 60 * 5;
    /**
     * Non-null while the contextual action bar is showing; onLongClick uses this to avoid starting
     * a second one.
     */
    public ActionMode mActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // The screen_type string resource decides the device class, and only a "phone" value locks
        // the orientation to portrait.
        if (getString(R.string.screen_type).equals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // These run before the session reads below, which expect the "library" and "wishlist"
        // entries to be there.
        Util.populateLibrary(this);
        Util.getWishList(this);
        SessionManager stateContainer = SessionManager.getInstance();
        library = (List<ComicDetail>) stateContainer.getState("library");
        wishlist = (List<Comic>) stateContainer.getState("wishlist");
        mLibraryAdapter = new LibraryAdapter(this, library);

        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        // init(this) returns the cache instance, so each cache is bound to this context and
        // emptied on every creation of the activity.
        DiskCache.getInstance().init(this).clear();
        UrlCache.getInstance().init(this).clear();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.ab_transparent_background));
        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // There are only two pages, so a limit of 2 keeps both fragments alive while the user
        // swipes between them.
        mViewPager.setOffscreenPageLimit(2);
        // Fade pages in and out while swiping
        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The centered page (position 0) gets alpha 1, a page half swiped (position 0.5 or
                // -0.5) gets 0.5, and a page one full width away (position 1 or -1) gets 0.
                float alpha = Math.abs(Math.abs(position) - 1);
                page.setAlpha(alpha);
            }
        });
        // When swiping between different sections, select the corresponding
        // tab.
        // We can also use ActionBar.Tab#select() to do this if we have a
        // reference to the
        // Tab.
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Selecting the tab calls onTabSelected, which sets the pager to the
                        // position it already shows.
                        actionBar.setSelectedNavigationItem(position);
                    }
                });
        SessionManager mSessionManager = SessionManager.getInstance();
        // A first launch builds new fragments. A restore goes through the session instead, so no
        // duplicate fragments are created.
        if (savedInstanceState == null) {
            initFragments();
        } else {
            // A restored activity reuses the fragment instances kept in the session instead of
            // creating new ones, and hands the library fragment this activity's adapter. If the
            // session was cleared, this is null. getItem, getCount and onTabSelected then rebuild
            // the list lazily.
            fragmentList = (List<Fragment>) mSessionManager
                    .getState("fragmentLibraryList");
            if (fragmentList != null) {
                ((LibraryFragment) fragmentList.get(0)).setAdapter(mLibraryAdapter);
            }
        }
        selectedFragment = 0;
        // The saved index is only present if onSaveInstanceState ran with a non-null fragmentList;
        // otherwise the library page is shown.
        if (mSessionManager.contains("selectedLibraryFragment")) {
            selectedFragment = (Integer) mSessionManager
                    .getState("selectedLibraryFragment");
        }
        // For each of the sections in the app, add a tab to the action bar.
        actionBar.addTab(
                actionBar.newTab().setText(R.string.tab_library)
                        .setTabListener(this));

        actionBar.addTab(
                actionBar.newTab().setText(R.string.tab_wishlist)
                        .setTabListener(this));
        // If this differs from the current page, onPageSelected fires and selects the matching
        // tab.
        mViewPager.setCurrentItem(selectedFragment);
    }

    /**
     * Both caches are emptied before new fragments are created. The new list is stored in the
     * session so that getItem, getCount, onTabSelected and a later recreation all see the same
     * instances.
     */
    private void initFragments() {
        DiskCache.getInstance().clear();
        UrlCache.getInstance().clear();
        fragmentList = new Vector<Fragment>();
        LibraryFragment mLibraryFragment = new LibraryFragment();
        mLibraryFragment.setAdapter(mLibraryAdapter);
        fragmentList.add(mLibraryFragment);
        WishlistFragment mWishlistFragment = new WishlistFragment();
        fragmentList.add(mWishlistFragment);
        SessionManager stateContainer = SessionManager.getInstance();
        stateContainer.addState("fragmentLibraryList", fragmentList);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // The tab listener can run before fragmentList is set, so the list is taken from the
        // session first and rebuilt only if the session has none.
        if (fragmentList == null) {
            SessionManager stateContainer = SessionManager.getInstance();
            fragmentList = (List<Fragment>) stateContainer
                    .getState("fragmentLibraryList");
            if (fragmentList == null) {
                initFragments();
            }

        }
        // Check if timeout for reloading content in tab has expired
        BaseFragment fragment = (BaseFragment) fragmentList.get(tab
                .getPosition());
        long now = new Date().getTime();
        // A lastAccess of 0 marks a fragment never shown, so it is stamped now and its first
        // selection does not count as expired.
        if (fragment.lastAccess == 0) {
            fragment.lastAccess = now;
        }
        // Example: with lastAccess 1000000 and now 1300001, the difference 300001 exceeds 300000,
        // so the fragment reloads with init(true) and both caches are cleared.
        if (now - fragment.lastAccess > TIMEOUT) {
            try {
                fragment.lastAccess = now;
                fragment.init(true);
                DiskCache.getInstance().clear();
                UrlCache.getInstance().clear();
            } catch (RuntimeException e) {
                initFragments();
            }
        }
        // firstTime makes this initial update(0, 4) run once per fragment instance, and only once
        // the fragment has an adapter.
        if (fragment != null && fragment.getAdapter() != null
                && fragment.firstTime) {
            fragment.getAdapter().update(0, 4);
            fragment.firstTime = false;
        }
        // Keeps the pager in step when the user taps a tab rather than swiping.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
     * fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Same lazy lookup as in onTabSelected, so whichever callback runs first gets a usable
            // list.
            if (fragmentList == null) {
                SessionManager stateContainer = SessionManager.getInstance();
                fragmentList = (List<Fragment>) stateContainer
                        .getState("fragmentLibraryList");
                if (fragmentList == null) {
                    initFragments();
                }
            }
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            // After the lazy lookup or rebuild, the count is the number of fragments that
            // initFragments created, which is two.
            if (fragmentList == null) {
                SessionManager stateContainer = SessionManager.getInstance();
                fragmentList = (List<Fragment>) stateContainer
                        .getState("fragmentLibraryList");
            }
            if (fragmentList == null) {
                initFragments();
            }
            return fragmentList.size();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save Fragments on SessionManager State
        if (fragmentList != null) {
            SessionManager stateContainer = SessionManager.getInstance();
            stateContainer.addState("fragmentLibraryList", fragmentList);
            stateContainer.addState("selectedLibraryFragment",
                    mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 12345 comes from a wishlist price button: OK starts the paid download, cancel
        // redraws the labels.
        if (requestCode == 12345 && fragmentList != null) {
            // The result goes to the adapter of the page that is showing now, which is expected to
            // be the wishlist page that launched the request.
            ComicAdapter adapter = ((BaseFragment) fragmentList.get(mViewPager.getCurrentItem())).getAdapter();
            if (adapter != null && resultCode == RESULT_OK) {
                adapter.startDownload();
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Calling super afterwards still lets the framework pass the result on.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.library, menu);
        return true;
    }

    /**
     * Returning false while an action mode is already running leaves the long click unconsumed and
     * starts nothing.
     */
    public final boolean onLongClick(View view) {
        if (mActionMode != null) {
            return false;
        }
        // Start the CAB using the ActionMode.Callback defined below
        mActionMode = startActionMode(mActionModeCallback);
        view.setSelected(true);
        return true;
    }

    @Override
    protected void onResume() {
        // If the session lost the fragment list while the activity was in the background, the
        // activity recreates itself so that onCreate rebuilds state.
        if (!(SessionManager.getInstance().contains("fragmentLibraryList"))) {
            recreate();
        }
        super.onResume();
    }

    @Override
    public void refresh() {
        // Clearing the session drops the library, the wishlist, the fragment list and the saved
        // tab, so the recreated activity starts from the library page with fresh data.
        SessionManager mSessionManager = SessionManager.getInstance();
        mSessionManager.clear();
        recreate();
        super.refresh();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed here, so false tells the framework that nothing was updated.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:

                    // The dialog is shown asynchronously, so the action mode stays open until the
                    // user answers.
                    new AlertDialog.Builder(LibraryWishlistActivity.this)
                            .setTitle("Confirmation")
                            .setMessage(
                                    "Do you really want to remove these comics?")
                            .setIcon(
                                    android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(
                                    android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // The adapter reports selections as store product ids,
                                            // and each one is deleted in turn.
                                            List<String> selected = mLibraryAdapter
                                                    .getSelectedItem();
                                            for (String storeProductId : selected) {
                                                Util.deleteComic(
                                                        LibraryWishlistActivity.this,
                                                        storeProductId);
                                            }
                                            // the CAB should be finished (the action mode
                                            // ends).
                                            mode.finish();
                                            // After deleting, the library is rebuilt in the
                                            // session and read back, so the adapter shows only the
                                            // comics that remain.
                                            Util.populateLibrary(LibraryWishlistActivity.this);
                                            SessionManager stateContainer = SessionManager
                                                    .getInstance();
                                            library = (List<ComicDetail>) stateContainer
                                                    .getState("library");
                                            mLibraryAdapter.setList(library);
                                            ComicDownloader.getInstance().update("");
                                        }
                                    })
                            .setNegativeButton(
                                    android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            // The selection is reset here, and again in
                                            // onDestroyActionMode when mode.finish() ends the
                                            // mode.
                                            mLibraryAdapter.canSelect = false;
                                            mLibraryAdapter.resetSelected();
                                            mLibraryAdapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                            mode.finish();
                                            // Action picked, so close the CAB
                                            mActionMode = null;
                                        }
                                    }).show();

                    // The click is consumed as soon as the dialog is shown, whatever the user
                    // answers later.
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This runs however the mode ends, including the back button and the finish() calls in
            // both dialog buttons, so selection mode is always switched off and the list is
            // redrawn.
            mActionMode = null;
            mLibraryAdapter.canSelect = false;
            mLibraryAdapter.resetSelected();
            mLibraryAdapter.notifyDataSetChanged();
        }
    };

}
