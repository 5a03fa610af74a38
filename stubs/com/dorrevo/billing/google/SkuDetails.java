// Stand-in for the product details of Google's IabHelper utility (see IabHelper): one entry of PlayStore's catalog.
package com.dorrevo.billing.google;

public class SkuDetails
{
	private String title;
	private String price;
	
	/**
	 * The real constructor parses JSON details instead.
	 */
	public SkuDetails(String title, String price)
	{
		this.title = title;
		this.price = price;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getPrice()
	{
		return this.price;
	}
}
