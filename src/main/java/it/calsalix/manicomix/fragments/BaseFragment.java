/*
 * Base for the store tab fragments. It holds the last-access time, a first-run flag, the main
 * layout and background views, and empty hooks that subclasses override.
 */
package it.calsalix.manicomix.fragments;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.calsalix.manicomix.adapters.ComicAdapter;

public class BaseFragment extends Fragment {

	public long lastAccess = 0;
	public boolean firstTime = true;

	protected RelativeLayout mainLayout;
	protected ImageView background;

	public void refreshContent() {

	}

	public ComicAdapter getAdapter() {
		return null;
	}

	public void init(boolean force) {
	}

}
