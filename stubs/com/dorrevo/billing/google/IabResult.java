// Stand-in for the result type of Google's IabHelper utility (see IabHelper): a billing response code.
package com.dorrevo.billing.google;

/**
 * Response code of one billing operation: 0 success, 1 user canceled, 4 item unavailable, 7 item
 * already owned, 8 item not owned.
 */
public class IabResult
{
	private int response;
	
	/**
	 * Takes no message, unlike the real IabResult(int, String).
	 */
	public IabResult(int response)
	{
		this.response = response;
	}
	
	public int getResponse()
	{
		return this.response;
	}
	
	public boolean isSuccess()
	{
		return this.response == 0;
	}
}
