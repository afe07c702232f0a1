/*
 * Checks, without going through the screens, the rules the store screens rest on: the JsonUtil
 * parsers, the order in which a card's price button picks its label, and a search type with no
 * values. Cards are built from hand-made Comic objects. Owned purchases, library ids and the
 * download queue are set directly in SessionManager and ComicDownloader before an adapter builds
 * each row.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;

import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.calsalix.manicomix.activities.preferences.LanguageSettingsActivity;
import it.calsalix.manicomix.adapters.ComicStoreAdapter;
import it.calsalix.manicomix.adapters.ComicStorePhoneAdapter;
import it.calsalix.manicomix.adapters.WishlistAdapter;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.SearchCacher;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Box;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.objects.ComicDetail;
import it.calsalix.manicomix.utils.JsonUtil;
import it.calsalix.manicomix.utils.Util;

/** The rules the store screens rest on: the store's JSON, the price label's order, empty search types. */
public class StoreRulesTest extends AppTestCase {

	@Test
	public void jsonParsersReadTheKeysEachAnswerUses() {
		// A comic reads its id from the upper-case ID key, and its editor and serie ids from their
		// nested objects as strings.
		Comic comic = JsonUtil.JsonObject2Comic(JsonObject.readFrom("{\"ID\":7,\"title\":\"T\",\"price\":\"0\","
				+ "\"storeproductid\":\"x\",\"editor\":{\"editor_id\":\"2\",\"editor_name\":\"E\"},"
				+ "\"serie\":{\"serie_id\":\"11\",\"serie_name\":\"S\"}}"));
		assertEquals(7, comic.id);
		assertEquals("11", comic.serie.serie_id);
		assertEquals("2", comic.editor.editor_id);

		// A detail reads a lower-case id and takes its serie id from the numeric serie_ID, giving
		// the string 12, not from serie_id. A null price becomes 0, a missing previews array
		// becomes empty, and each page yields a filename and a link at the same index.
		ComicDetail detail = JsonUtil.JsonObject2ComicDetail(JsonObject.readFrom("{\"id\":3,\"price\":null,"
				+ "\"serie\":{\"serie_ID\":12,\"serie_id\":\"no\"},\"editor\":{\"editor_ID\":\"1\"},"
				+ "\"authors\":[{\"author\":{\"id\":\"100\",\"name\":\"A\"}}],\"summary\":\"s\","
				+ "\"pages_count\":1,\"pages\":[{\"page\":{\"filename\":\"01.png\",\"link_url\":\"http://l\"}}]}"));
		assertEquals("12", detail.serie.serie_id);
		assertEquals("1", detail.editor.editor_id);
		assertEquals("0", detail.price);
		assertEquals(0, detail.previews.length);
		assertEquals("01.png http://l", detail.pages[0] + " " + detail.links[0]);

		Box box = JsonUtil.JsonObject2Box(JsonObject.readFrom("{\"image_url\":\"i\",\"box_type\":\"serie\",\"box_filter_ID\":42}"));
		assertEquals("42", box.box_filter_ID);
		// Numeric filter and search type ids come back as strings, 42 and 5.
		assertEquals("5", JsonUtil.JsonObject2SearchType(JsonObject.readFrom("{\"id\":5,\"name\":\"n\"}")).id);
	}

	private static Comic comic(String id, String price) {
		Comic comic = new Comic();
		comic.storeproductid = id;
		comic.price = price;
		comic.title = id;
		comic.serie = new it.calsalix.manicomix.objects.Serie();
		comic.editor = new it.calsalix.manicomix.objects.Editor();
		return comic;
	}

	@Test
	public void priceLabelPrefersDownloadStateThenLibraryThenOwnership() {
		launchInEnglish();
		List<Comic> comics = new ArrayList<Comic>();
		String[][] cards = { { "a", "0" }, { "b", "1.99" }, { "c", "1.99" }, { "d", "1.99" }, { "e", "0" } };
		for (String[] card : cards) {
			comics.add(comic(card[0], card[1]));
		}
		Map<String, Purchase> owned = new HashMap<String, Purchase>();
		owned.put("c", new Purchase("c", "{}", "s"));
		owned.put("d", new Purchase("d", "{}", "s"));
		SessionManager.getInstance().addState("ownedComics", owned);
		// Library product ids are kept as one string, each followed by a space; here only d is in
		// the library.
		SessionManager.getInstance().addState("productIds", "d ");
		ComicDownloader.getInstance().getQueue().add(comics.get(4));

		ComicStoreAdapter adapter = new ComicStoreAdapter(host.top(), comics);
		GridView parent = new GridView(host.top());
		// Each label comes from the first rule that matches. e is queued, so WAIT beats its zero
		// price; d is in the library, so READ beats owning it; c is only owned, so PURCHASED. b
		// has just a price, shown with a non-breaking space, and a is free.
		String[] labels = { "FREE", "€\u00a01.99", "PURCHASED", "READ", "WAIT" };
		for (int i = 0; i < labels.length; i++) {
			Button price = (Button) adapter.getView(i, null, parent).findViewById(R.id.priceButton);
			assertEquals(labels[i], price.getText().toString());
		}
	}

	@Test
	public void onlyTheWholeIdOfALibraryComicMarksACardRead() {
		launchInEnglish();
		// bb contains b, yet the card for b must keep its price in all three adapters, so the
		// library check has to match whole ids.
		SessionManager.getInstance().addState("productIds", "bb ");
		List<Comic> comics = new ArrayList<Comic>();
		comics.add(comic("b", "1.99"));
		GridView parent = new GridView(host.top());
		BaseAdapter[] adapters = { new ComicStoreAdapter(host.top(), comics),
				new ComicStorePhoneAdapter(host.top(), new ArrayList<Object>(comics)), new WishlistAdapter(host.top(), comics) };
		for (BaseAdapter adapter : adapters) {
			Button price = (Button) adapter.getView(0, null, parent).findViewById(R.id.priceButton);
			assertEquals("€\u00a01.99", price.getText().toString());
		}
	}

	@Test
	public void aSearchTypeWithNoValuesSearchesNothing() {
		Util.saveStoreLanguage(RuntimeEnvironment.getApplication(), LanguageSettingsActivity.ITALIANO);
		host.launch();
		host.tab("Search");
		host.select("searchType", "Genres");
		host.select("searchValue", "Umorismo");
		host.click("@searchButton");
		assertEquals(2, ((GridView) host.find("@searchGridView")).getAdapter().getCount());

		host.select("searchType", "Tags");
		// Tags has no values in the Italian store, so no value is selected, and searching must
		// leave the two earlier results in place.
		assertEquals("", SearchCacher.getInstance().selectedId);
		host.click("@searchButton");
		assertShows("(Tags ▾)", "Bullone e Dado");
		assertEquals(2, ((GridView) host.find("@searchGridView")).getAdapter().getCount());
	}
}
