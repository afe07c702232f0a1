/*
 * Exercises buying, owned items and restoring; a store purchase exists only after a test adds it
 * with IabHelper.addPurchase. purchase builds the receipt, and inLibrary asks Util for the library
 * record of a product id. Buying tests click a price and expect either nothing or a confirmation
 * plus a library entry. Download tests feed receipts straight to ComicDownloader, and restore
 * tests check that only owned comics missing from the library are offered.
 */
package it.calsalix.manicomix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;

import java.util.Map;

import it.calsalix.manicomix.activities.MainActivity;
import it.calsalix.manicomix.activities.RestoreItemsActivity;
import it.calsalix.manicomix.activities.detail.comic.ComicDetailActivity;
import it.calsalix.manicomix.billing.IabHelper;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.SessionManager;
import it.calsalix.manicomix.objects.Comic;
import it.calsalix.manicomix.utils.Util;

/** J12, J13 and J17: buying, owned items and restoring, with purchases only a test adds. */
public class PurchaseTest extends AppTestCase {

	/**
	 * For lr_002 the JSON is {"productId":"lr_002","orderId":"test-lr_002"} and the signature is
	 * signature-lr_002.
	 */
	private static Purchase purchase(String productId) {
		return new Purchase(productId, "{\"productId\":\"" + productId + "\",\"orderId\":\"test-" + productId + "\"}",
				"signature-" + productId);
	}

	private boolean inLibrary(String productId) {
		return Util.getLibraryItem(host.top(), productId) != null;
	}

	@Test
	public void withoutAPurchaseBuyingIsCancelledAndNothingDownloads() {
		launchInEnglish();
		assertTrue(((Map<?, ?>) SessionManager.getInstance().getState("ownedComics")).isEmpty());
		host.tab("Latest");
		// With no purchase added, the billing flow ends cancelled: the store stays on top with the
		// same price and no download starts.
		host.click("€ 0.99");
		assertEquals(MainActivity.class, topClass());
		assertShows("Spare Parts", "[€ 0.99]");
		assertFalse(ComicDownloader.getInstance().isDownloading("lr_002"));
		assertFalse(inLibrary("lr_002"));
	}

	@Test
	public void aFinishedPurchaseIsPostedAndDownloads() {
		launchInEnglish();
		IabHelper.addPurchase(purchase("lr_002"));
		host.tab("Latest");
		host.click("€ 0.99");
		assertShows("Spare Parts is now in your library.");
		host.click("OK");
		assertShows("Spare Parts", "[READ]");
		assertTrue(inLibrary("lr_002"));
	}

	@Test
	public void aPurchaseFinishedAfterTheDetailIsRebuiltDownloads() {
		launchInEnglish();
		IabHelper.addPurchase(purchase("sc_002"));
		open(ComicDetailActivity.class, "storeproductid", "sc_002");
		host.find("€ 1.99").performClick();
		// The billing request the detail started is captured from the shadow so it can be replayed
		// from the rebuilt activity.
		Intent billing = shadowOf(host.top()).getNextStartedActivityForResult().intent;
		// the detail is rebuilt while the billing screen is in front, and gets its result
		host.recreate();
		// Starting the captured intent from the new instance lets its result reach that instance
		// instead of the destroyed one.
		host.top().startActivityForResult(billing, 12355);
		host.settle();
		host.click("OK");
		assertTrue(inLibrary("sc_002"));
	}

	@Test
	public void purchasesFromTheDetailAndTheWishlistDownloadToo() {
		launchInEnglish();
		IabHelper.addPurchase(purchase("sc_002"));
		IabHelper.addPurchase(purchase("nh_002"));
		open(ComicDetailActivity.class, "storeproductid", "sc_002");
		host.click("€ 1.99");
		host.click("OK");
		assertTrue(inLibrary("sc_002"));

		open(ComicDetailActivity.class, "storeproductid", "nh_002");
		host.click("Wishlist");
		host.menu("Library");
		host.tab("Wishlist");
		host.click("€ 2.49");
		host.click("OK");
		assertTrue(inLibrary("nh_002"));
		assertShows("<Wishlist>", "Low Tide", "[READ]");
	}

	@Test
	public void theStoreSendsAPaidComicOnlyForAReceiptOfIt() {
		launchInEnglish();
		Purchase other = purchase("lr_002");
		ComicDownloader downloader = ComicDownloader.getInstance();
		// The receipt attached to sc_002 belongs to lr_002, so the download must be refused and
		// the downloader's message must end as ERROR.
		downloader.addPurchaseData("sc_002", new String[] { other.getOriginalJson(), other.getSignature() });
		Comic comic = new Comic();
		comic.storeproductid = "sc_002";
		comic.title = "Dust of Mars";
		downloader.enqueue(comic);
		host.settle();
		assertEquals("ERROR", downloader.currentMessage);
		assertFalse(inLibrary("sc_002"));
	}

	@Test
	public void ownedItemsReadPurchasedAndDownloadWithTheirReceipt() {
		// The purchase is added before launch, so the owned list loaded at start-up already holds
		// lr_002, and its card shows PURCHASED instead of a price.
		IabHelper.addPurchase(purchase("lr_002"));
		launchInEnglish();
		Map<?, ?> owned = (Map<?, ?>) SessionManager.getInstance().getState("ownedComics");
		assertNotNull(owned.get("lr_002"));
		host.tab("Latest");
		assertShows("Spare Parts", "[PURCHASED]");
		host.click("PURCHASED");
		host.click("OK");
		assertTrue(inLibrary("lr_002"));
		open(ComicDetailActivity.class, "storeproductid", "lr_002");
		assertShows("Spare Parts", "[READ]");
	}

	@Test
	public void restoreListsOwnedComicsNotInTheLibraryAndDownloadsThem() throws Exception {
		IabHelper.addPurchase(purchase("sc_002"));
		IabHelper.addPurchase(purchase("nh_002"));
		downloadTheLongRoute();
		// nh_002 is downloaded directly with its own receipt, so sc_002 is the only owned comic
		// missing from the library; sc_001 is free and not owned, so the restore list holds one
		// card.
		ComicDownloader.getInstance().addPurchaseData("nh_002",
				new String[] { purchase("nh_002").getOriginalJson(), purchase("nh_002").getSignature() });
		Comic lowTide = new Comic();
		lowTide.storeproductid = "nh_002";
		lowTide.title = "Low Tide";
		ComicDownloader.getInstance().enqueue(lowTide);
		host.settle();
		host.click("OK");

		host.menu("Restore items");
		assertEquals(RestoreItemsActivity.class, topClass());
		GridView grid = (GridView) host.find("@libraryGridView");
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("sc_002", ((Comic) grid.getAdapter().getItem(0)).storeproductid);
		host.longClick("@detail_button");
		host.action("Restore");
		host.click("OK");
		assertTrue(inLibrary("sc_002"));

		// Restoring again, now that sc_002 is in the library, finds nothing left to offer.
		host.menu("Restore items");
		assertShows("All your purchased items are already downloaded");
	}

	@Test
	public void restoreWithNothingOwnedSaysSo() {
		launchInEnglish();
		host.menu("Restore items");
		assertShows("No purchased items");
		// The empty case is shown on the screen itself, with no dialog.
		assertNull(host.topDialog());
	}
}
