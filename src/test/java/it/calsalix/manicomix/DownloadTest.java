/*
 * Checks that free comics download, unpack and land in the library, and that failed or unsafe
 * downloads leave it empty. Each test reads the library through a freshly opened ComicDataSource.
 * It follows a download through the ComicDownloader singleton and host.settle, which lets the
 * background work run. Two tests queue a Comic directly, without a price button, to reach the
 * refused and the unsafe-title cases.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;

import java.io.File;
import java.util.List;

import it.calsalix.manicomix.activities.ShowDialogActivity;
import it.calsalix.manicomix.datasources.ComicDataSource;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;

/** J11: downloading free comics into the library. */
public class DownloadTest extends AppTestCase {

	/**
	 * Each call opens and closes its own data source, so it reads what the download has committed
	 * by then and leaves no connection open between reads.
	 */
	private List<ComicDetail> library() {
		ComicDataSource source = new ComicDataSource(host.top());
		source.open();
		List<ComicDetail> library = source.getLibrary();
		source.close();
		return library;
	}

	@Test
	public void freeComicDownloadsIntoTheLibrary() {
		launchInEnglish();
		host.tab("Free");
		host.click("FREE");
		assertEquals(ShowDialogActivity.class, topClass());
		assertShows("The Long Route", "The Long Route is now in your library.", "[OK]");
		host.click("OK");
		assertShows("The Long Route · Star Courier · Nebula Press · [READ]");

		List<ComicDetail> library = library();
		assertEquals(1, library.size());
		ComicDetail comic = library.get(0);
		assertEquals("sc_001", comic.storeproductid);
		// The comic is unpacked into the app's private tmp folder, into a subfolder named after
		// its title; every page the record lists must be a file there.
		File dir = new File(host.top().getDir("tmp", Context.MODE_PRIVATE), "The Long Route");
		assertEquals(dir.getAbsolutePath(), comic.path);
		assertEquals(3, comic.pages_count);
		for (String page : comic.pages) {
			assertTrue(new File(dir, page).isFile());
		}
		// The downloaded archive is named tmp.zip in that same folder, and it must be gone once
		// the pages are unpacked.
		assertFalse(new File(host.top().getDir("tmp", Context.MODE_PRIVATE), "tmp.zip").exists());
	}

	@Test
	public void aSecondComicWaitsForTheFirstThenFollows() {
		launchInEnglish();
		host.tab("Free");
		GridView grid = (GridView) host.find("@freeGridView");
		ListAdapter cards = grid.getAdapter();
		// getView builds fresh card views with the grid as parent, so both price buttons can be
		// clicked without scrolling; both clicks come before any settle.
		Button first = (Button) cards.getView(0, null, grid).findViewById(R.id.priceButton);
		Button second = (Button) cards.getView(1, null, grid).findViewById(R.id.priceButton);
		first.performClick();
		second.performClick();
		assertEquals("DOWNLOADING", first.getText().toString());
		// Only one download runs at a time: the first button shows DOWNLOADING while the second
		// shows WAIT and stays queued in the downloader.
		assertEquals("WAIT", second.getText().toString());
		ComicDownloader downloader = ComicDownloader.getInstance();
		assertTrue(downloader.isDownloading("sc_001"));
		assertTrue(downloader.isWaiting("nh_001"));

		// One settle runs both downloads in turn; each ends with its own dialog, so OK is pressed
		// twice.
		host.settle();
		host.click("OK");
		host.click("OK");
		// The library lists nh_001 before sc_001 here, and the queue no longer holds nh_001 once
		// both are done.
		assertEquals("nh_001 sc_001", library().get(0).storeproductid + " " + library().get(1).storeproductid);
		assertFalse(downloader.isWaiting("nh_001"));
	}

	private Comic comic(String productId, String title) {
		Comic comic = new Comic();
		comic.storeproductid = productId;
		comic.title = title;
		return comic;
	}

	@Test
	public void aRefusedDownloadShowsErrorAndTheConnectionDialog() {
		launchInEnglish();
		// sc_002 is a priced comic queued with no purchase, so the store refuses it; the
		// downloader ends on ERROR and shows the connection dialog with the title.
		ComicDownloader.getInstance().enqueue(comic("sc_002", "Dust of Mars"));
		host.settle();
		assertEquals("ERROR", ComicDownloader.getInstance().currentMessage);
		assertShows("Dust of Mars", "The store cannot be reached.");
		assertTrue(library().isEmpty());
	}

	@Test
	public void aTitleLeadingOutOfTheDownloadFolderIsNotUnpacked() {
		launchInEnglish();
		File outside = new File(host.top().getDir("tmp", Context.MODE_PRIVATE).getParentFile(), "escape");
		// The title becomes the unpack folder's name, so ../escape would resolve beside tmp rather
		// than inside it; the download must end on ERROR and create nothing there.
		ComicDownloader.getInstance().enqueue(comic("sc_001", "../escape"));
		host.settle();
		assertEquals("ERROR", ComicDownloader.getInstance().currentMessage);
		assertFalse(outside.exists());
		assertTrue(library().isEmpty());
	}
}
