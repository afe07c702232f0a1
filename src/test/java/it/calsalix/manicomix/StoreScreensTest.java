/*
 * Walks the store's tabs and cards in English, on a phone and on a tablet layout, checking which
 * comics each grid lists and where each box or banner leads. grid finds a grid's adapter by id,
 * productAt reads a comic's product id, and products joins a grid's ids with spaces so a whole
 * list is compared as one string. tapBox builds a featured row and clicks its image.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.activities.detail.editor.EditorDetailActivity;
import it.calsalix.manicomix.activities.detail.serie.SerieDetailActivity;
import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.objects.Box;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.utils.Util;

/** J2 to J6: the store's tabs and cards, read from the store stand-in. */
public class StoreScreensTest extends AppTestCase {

	private ListAdapter grid(String id) {
		return ((GridView) host.find("@" + id)).getAdapter();
	}

	private String productAt(ListAdapter adapter, int position) {
		return ((Comic) adapter.getItem(position)).storeproductid;
	}

	/** Taps a phone box row, as built by the featured grid's adapter. */
	private void tapBox(ListAdapter adapter, int position) {
		// A null convertView makes the adapter build a new row for that position.
		View row = adapter.getView(position, null, (GridView) host.find("@featuredGridView"));
		row.findViewById(R.id.imageView).performClick();
		host.settle();
	}

	@Test
	public void phoneFeaturedPutsBoxesAmongComicsAndOpensThemByType() {
		launchInEnglish();
		ListAdapter featured = grid("featuredGridView");
		assertEquals(10, featured.getCount());
		// On the phone the ten featured items put boxes at these positions and comics at 1, 2, 4,
		// 5 and 7.
		int[] boxes = { 0, 3, 6, 8, 9 };
		for (int position : boxes) {
			assertTrue(featured.getItem(position) instanceof Box);
		}
		assertEquals("sc_001", productAt(featured, 1));

		// Each box opens by its type: box 0 opens a comic detail, box 9 an external browser
		// intent, and box 8 the search tab with a genre already chosen.
		tapBox(featured, 0);
		assertEquals(ComicDetailActivity.class, topClass());
		assertShows("Dust of Mars", "Star Courier (2)");
		host.back();

		tapBox(featured, 9);
		Intent browser = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/news", browser.getDataString());

		tapBox(featured, 8);
		assertEquals(MainActivity.class, topClass());
		assertShows("<Search>", "(Genres ▾)", "(Noir ▾)");
		assertEquals("nh_001 nh_002", products(grid("searchGridView")));
	}

	/**
	 * The large landscape qualifier selects the tablet layout, whose featured grid holds five
	 * items and whose banners open a comic, a serie, an editor and a web page.
	 */
	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	public void tabletFeaturedShowsGridAndBannersThatOpenByType() {
		launchInEnglish();
		assertEquals(5, grid("featuredGridView").getCount());
		host.click("@mainBanner");
		assertEquals(ComicDetailActivity.class, topClass());
		host.back();
		host.click("@midBanner1");
		assertEquals(SerieDetailActivity.class, topClass());
		assertShows("Night Harbour", "Lantern Comics");
		host.back();
		host.click("@midBanner2");
		assertEquals(EditorDetailActivity.class, topClass());
		assertShows("Nebula Press");
		host.back();
		host.click("@smallBanner2");
		assertEquals("http://www.example.com/news", host.external.get(host.external.size() - 1).getDataString());
	}

	@Test
	public void freeTabListsOnlyFreeComics() {
		launchInEnglish();
		host.tab("Free");
		ListAdapter free = grid("freeGridView");
		assertEquals("sc_001 nh_001 lr_001", products(free));
	}

	@Test
	public void latestTabListsNewestFirst() {
		launchInEnglish();
		host.tab("Latest");
		assertEquals("lr_002 sc_003 nh_002 sc_002 lr_001 nh_001 sc_001", products(grid("latestGridView")));
	}

	@Test
	public void searchFindsComicsByEachType() {
		launchInEnglish();
		host.tab("Search");
		String[][] searches = { { "Genres", "Humour", "lr_001 lr_002" }, { "Authors", "Luca Verdi", "nh_001 nh_002" },
				{ "Series", "Star Courier", "sc_001 sc_002 sc_003" }, { "Tags", "detective", "nh_001 nh_002" } };
		// For each search type the test picks the type, then a value, then the button; the
		// spinners must show both choices and the grid the matching ids.
		for (String[] search : searches) {
			host.select("searchType", search[0]);
			host.select("searchValue", search[1]);
			host.click("@searchButton");
			assertShows("(" + search[0] + " ▾)", "(" + search[1] + " ▾)");
			assertEquals(search[2], products(grid("searchGridView")));
		}
	}

	@Test
	public void aSearchTypeWithNoValuesStaysChosenWhenTheStoreIsRebuilt() throws Exception {
		Util.saveStoreLanguage(RuntimeEnvironment.getApplication(), LanguageSettingsActivity.ITALIANO);
		host.launch();
		host.tab("Search");
		host.select("searchType", "Tags");
		// Tags has no values in the Italian store, yet it must stay selected on the rebuilt
		// screen.
		host.recreate();
		assertShows("<Search>", "(Tags ▾)");
	}

	private String products(ListAdapter adapter) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The first id gets no separator and each later id one space before it, giving for
			// example sc_001 nh_001 lr_001.
			ids.append(i == 0 ? "" : " ").append(productAt(adapter, i));
		}
		return ids.toString();
	}

	@Test
	public void cardsShowTitleSerieEditorAndPriceAndOpenTheirDetail() {
		launchInEnglish();
		host.tab("Latest");
		assertShows("Spare Parts · Little Robots · Nebula Press · [€ 0.99]");
		host.tab("Free");
		assertShows("The Long Route · Star Courier · Nebula Press · [FREE]");
		host.click("@detail_button");
		assertEquals(ComicDetailActivity.class, topClass());
		// The detail learns which comic to show from the storeproductid extra.
		assertEquals("sc_001", host.top().getIntent().getStringExtra("storeproductid"));
	}
}
