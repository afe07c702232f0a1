/*
 * Drives the library and wishlist screens after downloadTheLongRoute has put the free comic sc_001
 * in the library. The library tests check that its card opens the reader or a detail flagged as
 * local. They also check that the long-click Delete action asks first, then removes both the
 * library record and the comic's folder, even when the folder has moved or the screen was rebuilt.
 * The wishlist test stars two comics from their details, then claims the free one and unstars it
 * from the wishlist.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.calsalix.manicomix.activities.ComicReaderActivity;
import it.calsalix.manicomix.activities.LibraryWishlistActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.Util;

/** J14: the library and wishlist screen. */
public class LibraryTest extends AppTestCase {

	@Test
	public void libraryShowsDownloadsThatOpenTheReaderOrTheLocalDetail() {
		downloadTheLongRoute();
		host.menu("Library");
		assertEquals(LibraryWishlistActivity.class, topClass());
		assertShows("<Library>", "The Long Route · Star Courier · Nebula Press · [READ]");
		assertFalse(host.find("@libraryGridView").findViewById(R.id.progressBar).isShown());
		host.click("READ");
		assertEquals(ComicReaderActivity.class, topClass());
		host.back();
		host.click("@detail_button");
		assertEquals(ComicDetailActivity.class, topClass());
		// The local detail differs from the store detail by the isLibrary extra; it defaults to
		// false here, so a missing extra fails the check.
		assertTrue(host.top().getIntent().getBooleanExtra("isLibrary", false));
		assertShows("The Long Route", "[READ]");
	}

	/**
	 * Native graphics mode makes image files really decode, so deleting the first page file has an
	 * effect; the local detail must still open with its READ button.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLocalDetailOpensWhenTheFirstPageIsGone() {
		downloadTheLongRoute();
		ComicDetail comic = Util.getLibraryItem(host.top(), "sc_001");
		assertTrue(new File(comic.path, comic.pages[0]).delete());
		host.menu("Library");
		host.click("@detail_button");
		assertShows("The Long Route", "[READ]");
	}

	@Test
	public void deleteAfterConfirmingRemovesTheComicAndItsFiles() throws Exception {
		downloadTheLongRoute();
		String path = Util.getLibraryItem(host.top(), "sc_001").path;
		host.menu("Library");
		host.longClick("@detail_button");
		host.action("Delete");
		assertShows("Confirmation", "Do you really want to remove these comics?");
		host.click("Cancel");
		assertShows("[READ]");
		// Cancelling must leave the folder on disk as well as the card.
		assertTrue(new File(path).isDirectory());

		host.longClick("@detail_button");
		host.action("Delete");
		host.click("OK");
		assertEquals(0, ((GridView) host.find("@libraryGridView")).getAdapter().getCount());
		assertEquals(null, Util.getLibraryItem(host.top(), "sc_001"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void deleteRemovesAComicWhoseFolderIsGone() throws Exception {
		downloadTheLongRoute();
		File dir = new File(Util.getLibraryItem(host.top(), "sc_001").path);
		// Renaming moves the folder away from the stored path, so the delete runs against a path
		// that no longer exists and must still drop the library record.
		assertTrue(dir.renameTo(new File(dir.getPath() + ".moved")));
		host.menu("Library");
		host.longClick("@detail_button");
		host.action("Delete");
		host.click("OK");
		assertEquals(null, Util.getLibraryItem(host.top(), "sc_001"));
	}

	@Test
	public void deleteWorksAfterTheLibraryIsRebuilt() throws Exception {
		downloadTheLongRoute();
		host.menu("Library");
		// Recreating the screen before the long click checks that Delete works from the rebuilt
		// activity.
		host.recreate();
		host.longClick("@detail_button");
		host.action("Delete");
		host.click("OK");
		assertEquals(null, Util.getLibraryItem(host.top(), "sc_001"));
		assertEquals(0, ((GridView) host.find("@libraryGridView")).getAdapter().getCount());
	}

	@Test
	public void wishlistListsStarredComicsWithTheirPriceButtons() {
		launchInEnglish();
		open(ComicDetailActivity.class, "storeproductid", "sc_002");
		host.click("Wishlist");
		open(ComicDetailActivity.class, "storeproductid", "nh_001");
		host.click("Wishlist");
		host.menu("Library");
		host.tab("Wishlist");
		assertShows("<Wishlist>");
		assertEquals(2, ((GridView) host.find("@freeGridView")).getAdapter().getCount());

		GridView grid = (GridView) host.find("@freeGridView");
		// The test does not fix the adapter's order, so it finds the free comic's position from
		// item 0: if item 0 is nh_001 the position is 0, otherwise 1.
		int free = ((Comic) grid.getAdapter().getItem(0)).storeproductid.equals("nh_001") ? 0 : 1;
		Button price = (Button) grid.getAdapter().getView(free, null, grid).findViewById(R.id.priceButton);
		assertEquals("FREE", price.getText().toString());
		price.performClick();
		host.settle();
		host.click("OK");
		// The same Button read before the click is checked here, so the claim must update that
		// very button from FREE to READ.
		assertEquals("READ", price.getText().toString());

		grid.getAdapter().getView(free, null, grid).findViewById(R.id.detail_button).performClick();
		host.settle();
		host.click("Wishlist");
		host.back();
		assertShows("<Wishlist>");
		assertEquals(1, ((GridView) host.find("@freeGridView")).getAdapter().getCount());
	}
}
