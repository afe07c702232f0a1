// Stand-in for Google Play billing (not rebuilt here). It answers unpaid: setup succeeds, the
// inventory holds no purchase and a purchase flow ends as not bought. Only a test's own call to
// addPurchase gives the user an owned item.
package it.calsalix.manicomix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	public boolean hasError = false;
	public String purchaseData;
	public String dataSignature;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the user now owns this purchase. */
	public static synchronized void addPurchase(Purchase purchase) {
		owned.add(purchase);
	}

	/** For tests only: the user owns nothing. */
	public static synchronized void clearPurchases() {
		owned.clear();
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public boolean canLaunchPurchaseFlow() {
		return true;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		Purchase purchase = find(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(false, "User canceled."), null);
			return;
		}
		purchaseData = purchase.getOriginalJson();
		dataSignature = purchase.getSignature();
		listener.onIabPurchaseFinished(new IabResult(true, "Success"), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(owned);
		}
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			owned.remove(purchase);
		}
		listener.onConsumeFinished(purchase, new IabResult(true, "Consumed."));
	}

	public void dispose() {
	}

	private static synchronized Purchase find(String sku) {
		for (Purchase purchase : owned) {
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}
}
