// Stand-in for Google's IabHelper utility, talking to PlayStore, the stand-in for the Google Play billing service.
package com.dorrevo.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Answers are posted to the main looper, as the service's are, and a disposed helper answers no
 * more. A purchase opens the store's purchase screen; its answer comes through handleActivityResult.
 */
public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	/**
	 * Action of the intent that opens the purchase screen, with the extras "sku" and "itemType".
	 */
	public static final String ACTION_PURCHASE = "com.dorrevo.billing.google.PURCHASE";
	
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean disposed;
	private int purchaseRequestCode;
	private String purchaseSku;
	private String purchaseItemType;
	private OnIabPurchaseFinishedListener purchaseListener;
	
	/**
	 * Ignores both arguments, unlike the real helper.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
	}
	
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Always succeeds and binds no service.
		post(() -> listener.onIabSetupFinished(new IabResult(0)));
	}
	
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		Inventory inventory = new Inventory();
		// Throws on a null moreSkus, which the real helper allows; ignores querySkuDetails; and
		// reports only purchases of the listed skus.
		for(String sku : moreSkus)
		{
			if(PlayStore.catalog.containsKey(sku))
			{
				inventory.mSkuMap.put(sku, PlayStore.catalog.get(sku));
			}
			if(PlayStore.owned.containsKey(sku))
			{
				inventory.mPurchaseMap.put(sku, PlayStore.owned.get(sku));
			}
		}
		post(() -> listener.onQueryInventoryFinished(new IabResult(0), inventory));
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		launch(act, sku, "inapp", requestCode, listener);
	}
	
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		launch(act, sku, "subs", requestCode, listener);
	}
	
	private void launch(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		this.purchaseSku = sku;
		this.purchaseItemType = itemType;
		this.purchaseRequestCode = requestCode;
		this.purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("itemType", itemType), requestCode);
	}
	
	/**
	 * The purchase screen's answer: 4 for a sku not in the catalog, 7 for one already owned, 1 when
	 * the user did not pay, else 0 with a new purchase.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Ignores resultCode and data, which the real helper reads, and returns no handled flag.
		OnIabPurchaseFinishedListener listener = this.purchaseListener;
		if(requestCode != this.purchaseRequestCode || listener == null)
		{
			return;
		}
		this.purchaseListener = null;
		int response = !PlayStore.catalog.containsKey(this.purchaseSku) ? 4
				: PlayStore.owned.containsKey(this.purchaseSku) ? 7
				: PlayStore.paid ? 0 : 1;
		Purchase purchase = response == 0 ? PlayStore.issue(this.purchaseItemType, this.purchaseSku) : null;
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
	}
	
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// Consumes subscriptions too, which the real helper refuses.
		IabResult result = new IabResult(PlayStore.owned.remove(purchase.mSku, purchase) ? 0 : 8);
		post(() -> listener.onConsumeFinished(purchase, result));
	}
	
	/**
	 * Operations here never overlap, so there is no running one to end.
	 */
	public void flagEndAsync()
	{
	}
	
	public void dispose()
	{
		// Later calls still work, where the real helper throws after dispose.
		this.disposed = true;
	}
	
	private void post(Runnable answer)
	{
		this.mainHandler.post(() ->
		{
			if(!this.disposed)
			{
				answer.run();
			}
		});
	}
}
