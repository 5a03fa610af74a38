// Stand-in for the Google Play billing service on the device, behind IabHelper: not a store, and it charges no one.
package com.dorrevo.billing.google;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the catalog, the purchases that the user owns and every receipt that it issued. It answers
 * unpaid: only a test's own setPaid(true) lets a purchase go through, and only a test marks a
 * purchase canceled or refunded.
 */
public class PlayStore
{
	static final Map<String, SkuDetails> catalog = new LinkedHashMap<String, SkuDetails>();
	/**
	 * Owned purchases live only in this process's memory, and setCatalog clears them, while the
	 * real Play service keeps them per account.
	 */
	static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static final Map<String, Purchase> issued = new ConcurrentHashMap<String, Purchase>();
	static boolean paid;
	private static int orders;
	
	/**
	 * Lists the store's products, given as sku, title, price in turn, for a user who owns nothing
	 * and pays nothing.
	 */
	public static void setCatalog(String... skuTitlePrice)
	{
		catalog.clear();
		owned.clear();
		issued.clear();
		paid = false;
		for(int i = 0; i + 2 < skuTitlePrice.length; i += 3)
		{
			catalog.put(skuTitlePrice[i], new SkuDetails(skuTitlePrice[i + 1], skuTitlePrice[i + 2]));
		}
	}
	
	/**
	 * For tests alone: whether the user pays on the purchase screen.
	 */
	public static void setPaid(boolean paid)
	{
		PlayStore.paid = paid;
	}
	
	/**
	 * For tests alone: marks an owned purchase canceled (1) or refunded (2).
	 */
	public static void setPurchaseState(String sku, int state)
	{
		owned.get(sku).mPurchaseState = state;
	}
	
	static Purchase issue(String itemType, String sku)
	{
		Purchase purchase = new Purchase(itemType, "GPA." + (++orders), sku, UUID.randomUUID().toString());
		owned.put(sku, purchase);
		issued.put(purchase.mOrderId, purchase);
		return purchase;
	}
	
	static boolean issued(String orderId, String sku, String token)
	{
		Purchase purchase = issued.get(orderId);
		return purchase != null && purchase.mSku.equals(sku) && purchase.mToken.equals(token);
	}
}
