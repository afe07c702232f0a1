/*
 * Headless activity that runs one in-app billing operation, chosen by the "BILLING_ACTION" extra,
 * and reports the outcome through setResult before finishing. onCreate starts the IabHelper setup.
 * When setup succeeds, it either launches the purchase flow for the "BILLING_SKU" extra or queries
 * the inventory. The inventory listener stores a map from SKU to Purchase in SessionManager under
 * "ownedComics". The purchase listener hands the purchase data and signature to ComicDownloader
 * and consumes the purchase, and the consume listener finishes with RESULT_OK. onActivityResult
 * must forward results to the helper for the purchase flow to complete, and onDestroy disposes the
 * helper.
 */
package it.calsalix.manicomix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.billing.IabHelper;
import it.calsalix.manicomix.billing.IabResult;
import it.calsalix.manicomix.billing.Inventory;
import it.calsalix.manicomix.billing.Purchase;
import it.calsalix.manicomix.helpers.ComicDownloader;
import it.calsalix.manicomix.helpers.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingActivity extends Activity
{
	IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow, which the helper recognises in
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10101;
	static final String TAG = "InAppTest";
	
	public static int NO_ACTION   = 0;
	public static int ACTION_BUY  = 1;
	public static int ACTION_GET_OWNED = 2;
	
	/**
	 * Read from the intent in onCreate; any value other than ACTION_BUY leads to an inventory
	 * query.
	 */
	private int action = NO_ACTION;
	private String SKU = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		action = getIntent().getIntExtra("BILLING_ACTION", NO_ACTION);
		
		if(action == ACTION_BUY)
		{
			// Read only when buying, so for other actions SKU stays empty.
			SKU = getIntent().getStringExtra("BILLING_SKU");
		}
		
		String base64EncodedPublicKey = getString(R.string.PUBLIC_KEY);
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(true);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				// A failed setup ends the activity with RESULT_CANCELED before any action runs.
				if(!result.isSuccess())
				{
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				
				if(action == ACTION_BUY)
				{
					buy(SKU);
				}
				else
				{
					// Runs for both ACTION_GET_OWNED and NO_ACTION, but only ACTION_GET_OWNED
					// finishes the activity after the query.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	
	private void buy(String SKU_COMIC)
	{
		String payload = "";
		
		// If the helper cannot start a purchase flow right now, the activity cancels instead of
		// waiting.
		if(mHelper.canLaunchPurchaseFlow())
		{
			mHelper.launchPurchaseFlow(this, SKU_COMIC, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if(!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled by the billing helper, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if(result.isFailure())
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			
			// Keyed by SKU, so a later purchase with the same SKU replaces an earlier one; when
			// inventory is null an empty map is stored.
			Map<String, Purchase> ownedMap = new HashMap<String, Purchase>();
			
			if(inventory != null)
			{
				List<Purchase> owned = inventory.getAllPurchases();
				
				for(Purchase purchase : owned)
				{
					ownedMap.put(purchase.getSku(), purchase);
				}
			}
			
			SessionManager stateContainer = SessionManager.getInstance();
			stateContainer.addState("ownedComics", ownedMap);
			
			// Under NO_ACTION the map is stored but the activity stays open.
			if(action == ACTION_GET_OWNED)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// The checks run in order: a failed result or a helper error, then payload
			// verification, then a null purchase; each failing branch cancels.
			if(result.isFailure() || mHelper.hasError)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(!verifyDeveloperPayload(purchase) || mHelper.hasError)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else if(purchase == null || mHelper.hasError)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				ComicDownloader mComicDownloader = ComicDownloader.getInstance();
				// The entry is keyed by the SKU field read in onCreate, not by the purchase's own
				// SKU, and holds the helper's purchase data and signature in that order.
				mComicDownloader.addPurchaseData(SKU, new String[] { mHelper.purchaseData, mHelper.dataSignature });
				// The activity finishes only in the consume callback, so the result is set after
				// consumption completes.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			// The value is not used; RESULT_OK is set whatever the consume outcome.
			result.isSuccess();
			
			setResult(RESULT_OK);
			finish();
		}
	};

	boolean verifyDeveloperPayload(Purchase p)
	{
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(mHelper != null) mHelper.dispose();
		mHelper = null;
	}
}
