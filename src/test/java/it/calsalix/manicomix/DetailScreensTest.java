/*
 * Drives the comic, preview gallery, editor and serie screens through the Host, as a user would.
 * Each test first launches MainActivity in English and then opens a detail with intent extras. It
 * checks three things: the screen's texts in order, where taps lead, and the wishlist and toasts.
 * Some tests rebuild a detail after clearing its field named detail, or add a productIds state, to
 * reach cases a plain launch does not.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailPreviewGalleryActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.utils.Util;

/** J7 to J10: the comic, preview, editor and serie screens. */
public class DetailScreensTest extends AppTestCase {

	/**
	 * MainActivity must be on the stack first, so a detail that finishes or links back has
	 * something to return to; the comicTitle extra is passed but the assertions only read the
	 * store's data.
	 */
	private void openComic(String productId) {
		launchInEnglish();
		open(ComicDetailActivity.class, "storeproductid", productId, "comicTitle", "title");
	}

	@Test
	public void comicDetailShowsTheStoreDataAndLinksIntoSearch() {
		openComic("sc_001");
		assertShows("The Long Route", "Star Courier (1)", "Nebula Press", "2014/01/10", "[FREE]",
				"The first delivery goes wrong before take-off.", "Tags", "space", "first issue", "Genres", "Adventure",
				"Science fiction", "Authors", "Anna Rossi", "Marco Bianchi");
		// A tag opens MainActivity on its Search tab, with the Tags category and the tag already
		// chosen in the two spinners.
		host.click("first issue");
		assertEquals(MainActivity.class, topClass());
		assertShows("<Search>", "(Tags ▾)", "(first issue ▾)", "The Long Route");
		// Back closes the search and brings back the detail that stayed underneath, still holding
		// the same storeproductid extra.
		host.back();
		assertEquals(ComicDetailActivity.class, topClass());
		assertEquals("sc_001", host.top().getIntent().getStringExtra("storeproductid"));

		host.click("Marco Bianchi");
		assertShows("<Search>", "(Authors ▾)", "(Marco Bianchi ▾)", "The Long Route");
	}

	@Test
	public void serieAndEditorLinksOpenTheirDetails() {
		openComic("nh_002");
		host.click("Night Harbour (2)");
		assertEquals(SerieDetailActivity.class, topClass());
		assertShows("Serie: Night Harbour", "Night Harbour", "Lantern Comics", "A detective and a harbour that never sleeps.");
		host.back();
		host.click("Lantern Comics");
		assertEquals(EditorDetailActivity.class, topClass());
		assertShows("Lantern Comics", "Crime and noir from the harbour towns.");
	}

	@Test
	public void wishlistStarTogglesWithAToast() {
		openComic("sc_002");
		// The star is looked up once and kept, so the two drawable checks below see the same view
		// change rather than a rebuilt one.
		ImageView star = (ImageView) host.find("@star");
		host.click("Wishlist");
		assertEquals("Added to your wishlist", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star_02, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertTrue(Util.getWishList(host.top()).contains("sc_002"));
		host.click("Wishlist");
		assertEquals("Removed from your wishlist", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.star_01, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unknownComicSaysInvalidCode() {
		// An id the store does not know shows the Invalid Code toast and closes the detail,
		// leaving MainActivity on top.
		openComic("no_such_comic");
		assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, topClass());
	}

	@Test
	public void previewGalleryOpensAtTheTappedPreviewAndEdgeTapsPage() {
		openComic("sc_001");
		// The third on-screen view with the id imageView opens the gallery already on page 2 of 2,
		// so the tapped preview picks the starting page.
		host.click("@imageView#3");
		assertEquals(ComicDetailPreviewGalleryActivity.class, topClass());
		assertShows("(page 2 of 2)");
		// Taps near the right edge go forward and taps near the left edge go back. On the last
		// page, 95 stays put. Then 5 goes back to page 1, 50 in the middle changes nothing, and 95
		// moves on again.
		host.tapPage(95);
		assertShows("(page 2 of 2)");
		host.tapPage(5);
		assertShows("(page 1 of 2)");
		host.tapPage(50);
		assertShows("(page 1 of 2)");
		host.tapPage(95);
		assertShows("(page 2 of 2)");
	}

	@Test
	public void editorSeriesOpenTheSerie() {
		launchInEnglish();
		open(EditorDetailActivity.class, "editorId", "1");
		assertShows("Editor: Nebula Press", "Nebula Press", "Science fiction and stories for young readers.");
		host.click("@imageView#2");
		assertEquals(SerieDetailActivity.class, topClass());
		assertShows("Serie: Little Robots");
	}

	/** Rebuilds the top detail as if it turned before its download finished. */
	private void recreateBeforeTheDownload() {
		// Clearing detail before recreate makes the rebuilt activity start with no downloaded
		// data, so the texts asserted afterwards only appear if it fetches them again.
		ReflectionHelpers.setField(host.top(), "detail", null);
		host.recreate();
	}

	@Test
	public void detailsRebuiltBeforeTheirDownloadFinishedDownloadAgain() {
		launchInEnglish();
		open(SerieDetailActivity.class, "serieId", "10");
		recreateBeforeTheDownload();
		assertShows("Serie: Star Courier", "A courier crosses the galaxy with one parcel too many.");
		open(EditorDetailActivity.class, "editorId", "1");
		recreateBeforeTheDownload();
		assertShows("Editor: Nebula Press", "Science fiction and stories for young readers.");
		open(ComicDetailActivity.class, "storeproductid", "sc_001");
		recreateBeforeTheDownload();
		assertShows("The Long Route", "[FREE]");
	}

	@Test
	public void aComicIsReadOnlyWhenItsOwnIdIsInTheLibrary() {
		launchInEnglish();
		// The stored productIds contain sc_002 only as the start of sc_0021, and the comic is
		// still offered at € 1.99; a partial id must not count as owned.
		SessionManager.getInstance().addState("productIds", "sc_0021 ");
		open(ComicDetailActivity.class, "storeproductid", "sc_002");
		assertShows("Dust of Mars", "[€ 1.99]");
	}

	@Test
	public void serieComicsOpenTheComic() {
		launchInEnglish();
		open(SerieDetailActivity.class, "serieId", "10");
		assertShows("Serie: Star Courier", "Nebula Press", "A courier crosses the galaxy with one parcel too many.");
		// The third imageView on the serie screen is issue 3, Home Signal, and it opens that
		// comic's detail, which shows it still at its price.
		host.click("@imageView#3");
		assertEquals(ComicDetailActivity.class, topClass());
		assertShows("Home Signal", "Star Courier (3)", "[€ 1.99]");
	}
}
