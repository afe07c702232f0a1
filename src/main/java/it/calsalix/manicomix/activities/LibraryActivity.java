/*
 * Grid of downloaded comics with a contextual action mode for removing several at once.
 * Util.populateLibrary fills the SessionManager "library" state, which is read back and handed to
 * a LibraryAdapter, and the same reload runs after a deletion. onLongClick starts the action mode
 * unless one is already running. The adapter's selection is reset when the options menu is
 * created, when the dialog is declined and whenever the mode ends. Confirming the dialog removes
 * each selected item with Util.deleteComic, then reloads the list and notifies ComicDownloader.
 */
package it.calsalix.manicomix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.adapters.LibraryAdapter;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Util;

import java.util.List;

public class LibraryActivity extends BaseActivity
{
	private GridView mGridView;
	private LibraryAdapter mAdapter;
	private List<ComicDetail> library;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		String screenType = getString(R.string.screen_type);
		if(screenType.equals("phone"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Must run before getState("library") so that the stored list is current.
		Util.populateLibrary(this);
		
		mGridView = (GridView) findViewById(R.id.libraryGridView);

		// Unchecked cast: the value stored under "library" must be a List of ComicDetail.
		library = (List<ComicDetail>) SessionManager.getInstance().getState("library");
		
		mAdapter = new LibraryAdapter(this, library);
		mGridView.setAdapter(mAdapter);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_transparent_background));
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.title_view, null); 
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.library));
        getActionBar().setCustomView(v);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.library, menu);
		// Clears any selection left over whenever the options menu is created.
		mAdapter.resetSelected();
		return true;
	}
	
	public final boolean onLongClick(View view)
	{
		boolean res = true;
		
		// Returns false while a mode is already active, so a second long press does nothing;
		// otherwise it starts the mode and marks the pressed view as selected.
		if(mActionMode != null)
		{
			res = false;
		}
		else
		{
			mActionMode = startActionMode(mActionModeCallback);
			view.setSelected(true);
		}
		
        return res;
	}
	
	/**
	 * Null when no action mode is running; set by onLongClick and cleared in onDestroyActionMode.
	 */
	public ActionMode mActionMode;
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}
		
		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false; // Return false if nothing is done
		}
		
		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
		{
			boolean res = false;
			
			switch(item.getItemId())
			{
				case R.id.action_delete:
					
					new AlertDialog.Builder(LibraryActivity.this)
						.setTitle("Confirmation")
			    		.setMessage("Do you really want to remove these comics?")
			    		.setIcon(android.R.drawable.ic_dialog_alert)
			    		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			    		{
			        		public void onClick(DialogInterface dialog, int whichButton)
			        		{
			        			// Each selected entry is a store product id, deleted one at a
			        			// time.
			        			List<String> selected = mAdapter.getSelectedItem();
			        			
			        			for(String storeProductId : selected)
			        			{
			        				Util.deleteComic(LibraryActivity.this, storeProductId);
			        			}
			        			
			        			// Finishing the mode runs onDestroyActionMode, which resets the
			        			// selection; the library is then reloaded so the adapter drops the
			        			// deleted entries.
			        			mode.finish();
			        			Util.populateLibrary(LibraryActivity.this);
			        			SessionManager stateContainer = SessionManager.getInstance();
			        			library = (List<ComicDetail>) stateContainer.getState("library");
			        			mAdapter.setList(library);
			        			ComicDownloader mComicDownloader = ComicDownloader.getInstance();
			        			mComicDownloader.update("");
			        		}
			    		})
			    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			    		{
			    			public void onClick(DialogInterface dialog, int whichButton)
			    			{
			    				// Declining clears the selection here, and mode.finish then runs
			    				// onDestroyActionMode, which repeats the same reset.
			    				mAdapter.canSelect = false;
					        	mAdapter.resetSelected();
					        	mAdapter.notifyDataSetChanged();
					        	dialog.dismiss();
			    				mode.finish();
					        	mActionMode = null;
			    			}
			    		})
			    		.show();
					
					// Reported as handled right away; the deletion itself happens later, and only
					// if the user confirms.
					res = true;
					break;
				default:
					break;
			}
			
			return res;
		}
		
		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Runs however the mode ends, so the adapter always leaves selection mode with nothing
			// selected.
			mActionMode = null;
			mAdapter.canSelect = false;
			mAdapter.resetSelected();
			mAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Called after finish, overridePendingTransition swaps the default exit animation for a
		// fade.
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
}
