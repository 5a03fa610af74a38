// Stand-in for the inventory of Google's IabHelper utility (see IabHelper): what one query of PlayStore found.
package com.dorrevo.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The details of the asked skus that the catalog holds, and the user's purchases of those skus.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	
	public SkuDetails getSkuDetails(String sku)
	{
		return this.mSkuMap.get(sku);
	}
	
	public Purchase getPurchase(String sku)
	{
		return this.mPurchaseMap.get(sku);
	}
	
	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(this.mPurchaseMap.values());
	}
}
