/*
 * Shared menu handling for the app's screens. onPrepareOptionsMenu caches the restore item, and
 * onMenuOpened enables that item only when ConnectionManager reports a connection.
 * onOptionsItemSelected sends each menu choice to another activity. The language settings screen
 * is started for a result under ACTION_LANGUAGE_CHANGED, and onActivityResult then calls refresh,
 * which is empty here so that subclasses can override it to reload their content.
 */
package it.calsalix.manicomix.activities;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.helpers.ConnectionManager;

public class BaseActivity extends FragmentActivity
{
	/**
	 * Request code for the language settings screen; onActivityResult matches it to decide when to
	 * call refresh.
	 */
	protected int ACTION_LANGUAGE_CHANGED = 12223;
	/**
	 * Set in onPrepareOptionsMenu; it stays null until the menu has been prepared, or if the menu
	 * has no restore item.
	 */
	private MenuItem actionRestoreMenuItem = null;
	
	/**
	 * Hook run after the language settings screen returns RESULT_OK; it does nothing in this
	 * class.
	 */
	public void refresh() { }
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Skips the connectivity check while no restore item has been found.
		if(actionRestoreMenuItem != null)
		{
			ConnectionManager mConnectionManager = new ConnectionManager(this);
			
			if(!mConnectionManager.isAvailable())
				actionRestoreMenuItem.setEnabled(false);
			else
				actionRestoreMenuItem.setEnabled(true);
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns true so the menu is shown, and does not call super.
		if(menu != null)
			actionRestoreMenuItem = menu.findItem(R.id.action_restore_items);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				ConnectionManager mConnectionManager = new ConnectionManager(this);
				// Without a connection the Home press is consumed and nothing happens.
				if(!mConnectionManager.isAvailable()) return true;
				
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity to the front and finishes the
				// activities above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				startActivity(intent);
				break;
			case R.id.action_about:
				Intent aboutIntent = new Intent(BaseActivity.this, ShowDialogActivity.class);
				aboutIntent.putExtra("title", getString(R.string.about));
				aboutIntent.putExtra("content", getString(R.string.about_text));
				startActivity(aboutIntent);
				break;
			case R.id.action_feedback:
				Intent feedbackIntent = new Intent(BaseActivity.this, ShowDialogActivity.class);
				feedbackIntent.putExtra("title", getString(R.string.feedback));
				feedbackIntent.putExtra("content", getString(R.string.feedback_text));
				startActivity(feedbackIntent);
				break;
			case R.id.action_store_settings:
				Intent languageSettingsIntent = new Intent(BaseActivity.this, LanguageSettingsActivity.class);
				startActivityForResult(languageSettingsIntent, ACTION_LANGUAGE_CHANGED);
				break;
			case R.id.action_restore_items:
				Intent restoreItemsIntent = new Intent(BaseActivity.this, RestoreItemsActivity.class);
				restoreItemsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(restoreItemsIntent);
				break;
			case R.id.action_license:
				Intent licenseIntent = new Intent(BaseActivity.this, ShowDialogActivity.class);
				licenseIntent.putExtra("title", getString(R.string.license_agreement));
				// Passes the license text as a resource id under "contentId", unlike the other
				// dialogs, which pass the resolved string as "content".
				licenseIntent.putExtra("contentId", R.string.license);
				startActivity(licenseIntent);
				break;
			case R.id.action_library:
				Intent libraryIntent = new Intent(BaseActivity.this, LibraryWishlistActivity.class);
				libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(libraryIntent);
				break;
			default:
				break;
		}
		
		// Every item, including unknown ones, is reported as handled, so super is never consulted.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes and cancelled results go straight to super.
		if(resultCode == RESULT_OK && requestCode == ACTION_LANGUAGE_CHANGED)
		{
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
