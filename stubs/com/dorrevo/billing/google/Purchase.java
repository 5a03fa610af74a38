// Stand-in for the purchase of Google's IabHelper utility (see IabHelper): one receipt that PlayStore issued.
package com.dorrevo.billing.google;

/**
 * Purchase states: 0 purchased, 1 canceled, 2 refunded. The item type is "inapp" or "subs".
 */
public class Purchase
{
	String mItemType;
	String mOrderId;
	String mSku;
	String mToken;
	int mPurchaseState;
	
	/**
	 * The real constructor parses purchase JSON and a signature instead.
	 */
	public Purchase(String itemType, String orderId, String sku, String token)
	{
		this.mItemType = itemType;
		this.mOrderId = orderId;
		this.mSku = sku;
		this.mToken = token;
	}
	
	public String getSku()
	{
		return this.mSku;
	}
	
	public int getPurchaseState()
	{
		return this.mPurchaseState;
	}
}
