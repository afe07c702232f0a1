/*
 * Shared action-bar behaviour for detail screens. onPrepareOptionsMenu captures the restore item,
 * and onMenuOpened enables it only while ConnectionManager reports a connection.
 * onOptionsItemSelected opens the about and feedback texts through ShowDialogActivity extras and
 * starts language settings for a result. It also moves to the restore, library or main screens
 * with FLAG_ACTIVITY_CLEAR_TOP. When language settings return RESULT_OK, onActivityResult reopens
 * the main screen if a connection is available. Subclasses set isLibrary to change where Home
 * leads.
 */
package it.calsalix.manicomix.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.activities.LibraryWishlistActivity;
import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.RestoreItemsActivity;
import it.calsalix.manicomix.activities.ShowDialogActivity;
import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.helpers.ConnectionManager;

/**
 * Class that implements the actionbar menu in all details activities. This
 * class must be extended by all details.
 */
public class BaseDetailActivity extends Activity {
	/**
	 * Request code that links the language settings launch to the check in onActivityResult. Both
	 * places must use this same field.
	 */
	protected int ACTION_LANGUAGE_CHANGED = 12223;
	/**
	 * When true, Home goes to the library/wishlist screen without any connectivity check. When
	 * false, Home goes to the main screen, but only while online.
	 */
	protected boolean isLibrary = false;

	/**
	 * Stays null until onPrepareOptionsMenu runs with a menu. It also stays null if that menu has
	 * no restore item, because findItem then returns null, so onMenuOpened skips the toggle.
	 */
	private MenuItem actionRestoreMenuItem = null;

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (actionRestoreMenuItem != null) {
			// Disable restore menu item if no connection is available
			ConnectionManager mConnectionManager = new ConnectionManager(this);

			if (!mConnectionManager.isAvailable()) {
				actionRestoreMenuItem.setEnabled(false);
			} else {
				actionRestoreMenuItem.setEnabled(true);
			}
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			actionRestoreMenuItem = menu.findItem(R.id.action_restore_items);
		}
		// Returning true keeps the menu displayed. The superclass version is not called.
		return true;
	}

	/**
	 * This method handle the click on item of the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		ConnectionManager mConnectionManager;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.action_about:
			// "content" is passed as plain text, so ShowDialogActivity linkifies it as-is. The
			// "title" is rendered as HTML there.
			Intent aboutIntent = new Intent(this, ShowDialogActivity.class);
			aboutIntent.putExtra("title", getString(R.string.about));
			aboutIntent.putExtra("content", getString(R.string.about_text));
			startActivity(aboutIntent);
			break;
		case R.id.action_feedback:
			Intent feedbackIntent = new Intent(this, ShowDialogActivity.class);
			feedbackIntent.putExtra("title", getString(R.string.feedback));
			feedbackIntent.putExtra("content",
					getString(R.string.feedback_text));
			startActivity(feedbackIntent);
			break;
		case R.id.action_store_settings:
			intent = new Intent(this, LanguageSettingsActivity.class);
			startActivityForResult(intent, ACTION_LANGUAGE_CHANGED);
			break;
		case R.id.action_restore_items:
			intent = new Intent(this, RestoreItemsActivity.class);
			// With CLEAR_TOP, an instance of the target already in the task is brought forward and
			// the activities above it are closed, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.action_library:
			intent = new Intent(this, LibraryWishlistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case android.R.id.home:
			if (isLibrary) {
				intent = new Intent(this, LibraryWishlistActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				mConnectionManager = new ConnectionManager(this);

				// While offline, pressing Home does nothing, yet the method still reports the
				// press as handled.
				if (mConnectionManager.isAvailable()) {
					intent = new Intent(this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					startActivity(intent);
				}
			}
			break;
		}

		// Every item id returns true, including ids not listed above, so none falls through to the
		// superclass handler.
		return true;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Cancelled results and other request codes go only to the superclass.
		if (resultCode == Activity.RESULT_OK && reqCode == ACTION_LANGUAGE_CHANGED) {
			ConnectionManager mConnectionManager = new ConnectionManager(this);

			if (mConnectionManager.isAvailable()) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				startActivity(intent);
			}
		}

		super.onActivityResult(reqCode, resultCode, data);
	}
}
