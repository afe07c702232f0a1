/*
 * Opens the downloaded three-page comic sc_001 in the reader through openReader. It checks page
 * turns, the controls, page links, the Share and Info menu items, the saved reading position, and
 * a page file that does not decode.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import it.calsalix.manicomix.activities.ComicReaderActivity;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Util;

/** J16: reading a downloaded comic. */
public class ReaderTest extends AppTestCase {

	private ComicReaderActivity openReader() {
		downloadTheLongRoute();
		host.menu("Library");
		host.click("READ");
		return (ComicReaderActivity) host.top();
	}

	@Test
	public void readerTurnsPagesTogglesControlsAndFollowsPageLinks() {
		ComicReaderActivity reader = openReader();
		assertShows("(page 1 of 3)");
		assertFalse(reader.getActionBar().isShowing());
		host.tapPage(50);
		assertTrue(reader.getActionBar().isShowing());
		LinearLayout thumbs = (LinearLayout) host.find("@comic_thumb");
		assertEquals(3, thumbs.getChildCount());
		thumbs.getChildAt(2).findViewById(R.id.imageView).performClick();
		host.settle();
		assertShows("(page 3 of 3)");
		host.tapPage(50);
		assertFalse(reader.getActionBar().isShowing());

		// Taps at 5 go back one page: from page 3 the first tap reaches page 2 and the next page
		// 1, and a third tap on page 1 stays there.
		host.tapPage(5);
		assertShows("(page 2 of 3)");
		host.tapPage(5);
		host.tapPage(5);
		assertShows("(page 1 of 3)");
		host.tapPage(95);
		// After a tap at 95 moves to page 2, a tap at 50 sends an external intent carrying that
		// page's link.
		host.tapPage(50);
		Intent link = host.external.get(host.external.size() - 1);
		assertEquals("http://www.example.com/extra", link.getDataString());
	}

	@Test
	public void shareAndInfoMenuItemsWork() {
		ComicReaderActivity reader = openReader();
		host.menu("Share");
		Intent share = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.example.com/comics/sc_001", share.getStringExtra(Intent.EXTRA_TEXT));
		host.menu("Info");
		assertEquals(View.VISIBLE, reader.findViewById(R.id.infoImage).getVisibility());
		host.menu("Info");
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.infoImage).getVisibility());
	}

	@Test
	public void theReachedPageIsSavedAndReopened() {
		openReader();
		host.tapPage(95);
		host.tapPage(95);
		host.back();
		// Two forward taps from page 1 reach page 3, which the library stores as the zero-based
		// index 2 once the reader is left.
		assertEquals(2, Util.getLibraryItem(host.top(), "sc_001").page);
		host.click("READ");
		assertShows("(page 3 of 3)");
		LinearLayout thumbs = (LinearLayout) host.top().findViewById(R.id.comic_thumb);
		View frame = thumbs.getChildAt(2).findViewById(R.id.imageView0);
		// On reopening, the thumbnail of the saved page carries the selection frame background.
		assertEquals(R.drawable.sel_image_box, shadowOf(frame.getBackground()).getCreatedFromResId());
	}

	/**
	 * Native graphics mode makes bitmaps really decode, so page 2, overwritten with text, fails to
	 * decode; all three thumbnails must still be added.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPageThatDoesNotDecodeLeavesTheOtherThumbnails() throws Exception {
		downloadTheLongRoute();
		ComicDetail comic = Util.getLibraryItem(host.top(), "sc_001");
		Files.write(new File(comic.path, comic.pages[1]).toPath(), "not an image".getBytes());
		host.menu("Library");
		host.click("READ");
		assertEquals(3, ((LinearLayout) host.top().findViewById(R.id.comic_thumb)).getChildCount());
	}
}
