package it.calsalix.manicomix.adapters;

import android.view.View;
import android.widget.BaseAdapter;

import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.objects.Comic;

/**
 * Base of the comic adapters. currentView and currentComic are the price button and comic of the
 * last purchase or download request; the hooks do nothing unless a subclass overrides them.
 */
public abstract class ComicAdapter extends BaseAdapter {

	public View currentView;
	public Comic currentComic;

	/**
	 * Queues currentComic in the downloader.
	 */
	public void startDownload() {
		if (currentComic != null) {
			ComicDownloader.getInstance().enqueue(currentComic);
		}
	}

	public void update(String storeProductId) {
	}

	public void update(int firstVisibleItem, int visibleItemCount) {
	}

	public void stopUpdate() {
	}
}
