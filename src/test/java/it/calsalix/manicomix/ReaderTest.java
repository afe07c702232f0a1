package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

import it.calsalix.manicomix.activities.ComicReaderActivity;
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

		host.tapPage(5);
		assertShows("(page 2 of 3)");
		host.tapPage(5);
		host.tapPage(5);
		assertShows("(page 1 of 3)");
		host.tapPage(95);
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
		assertEquals(2, Util.getLibraryItem(host.top(), "sc_001").page);
		host.click("READ");
		assertShows("(page 3 of 3)");
	}
}
