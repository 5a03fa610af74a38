/*
 * verifyReceipt and retryUnverifiedPurchases both end in send, which queues a task on the single
 * worker. That task rebuilds a Purchase from the newline-joined receipt and asks judge for the
 * first line of the server's answer. It removes the stored copy only when that line is exactly
 * "valid" or "invalid". Any other line, a missing server property or a network failure goes to the
 * listener's onException instead, and the receipt waits for the next retry.
 */
package com.dorrevo.billing.google;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * Has a remote server judge purchase receipts. The server's address is the Java system property
 * com.dorrevo.billing.verifier (a URL). The work runs on a worker thread, and a receipt stays
 * stored as unverified until the server gives its verdict, so that it is sent again at the next start.
 *
 */
public class ReceiptVerifier
{
	/**
	 * Receives the verdict on one receipt, on the verifier's worker thread.
	 */
	public interface ReceiptValidatorListener
	{
		void onValidReceipt(Purchase purchase);
		void onInvalidReceipt(Purchase purchase);
		/**
		 * Receives any failure of one send, after which that receipt is still stored.
		 */
		void onException(Exception e);
	}
	
	/**
	 * System property with the URL of the verification server.
	 */
	public static final String SERVER_PROPERTY = "com.dorrevo.billing.verifier";
	/**
	 * Preferences key of the unverified receipts, each stored under its order id.
	 */
	private static final String UNVERIFIED_PREFERENCES = "com.dorrevo.billing.unverified";
	
	/**
	 * Keyed by order id, so storing the same purchase twice overwrites the entry instead of adding
	 * a second one.
	 */
	private SharedPreferences unverifiedReceipts;
	private ExecutorService worker;
	
	public ReceiptVerifier(Context context)
	{
		this.unverifiedReceipts = context.getSharedPreferences(UNVERIFIED_PREFERENCES, Context.MODE_PRIVATE);
		// With a single thread, receipts are sent and judged one after another, in the order they
		// were queued.
		this.worker = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Stores the receipt of the purchase as unverified, then sends it to the server.
	 */
	public void verifyReceipt(Purchase purchase, ReceiptValidatorListener listener)
	{
		// One field a line: what the server needs to judge it, then what rebuilds the purchase.
		String receipt = purchase.mOrderId + "\n" + purchase.mSku + "\n" + purchase.mToken + "\n" + purchase.mItemType;
		// commit writes synchronously, so the receipt is stored before its send is queued and
		// remains stored if the worker is shut down first.
		this.unverifiedReceipts.edit().putString(purchase.mOrderId, receipt).commit();
		send(receipt, listener);
	}
	
	/**
	 * Sends every receipt still stored as unverified again.
	 */
	public void retryUnverifiedPurchases(ReceiptValidatorListener listener)
	{
		// Every stored value is queued as it is. A receipt already queued by verifyReceipt and not
		// yet judged is sent a second time, and the second remove then finds nothing.
		for(Object receipt : this.unverifiedReceipts.getAll().values())
		{
			send((String) receipt, listener);
		}
	}
	
	/**
	 * Ends the worker. A receipt that has no verdict yet stays stored for the next start.
	 */
	public void stopVerifier()
	{
		// shutdownNow drops queued tasks and interrupts the running one, and their receipts remain
		// in preferences. After this, execute on the worker is rejected, so the verifier cannot
		// send again.
		this.worker.shutdownNow();
	}
	
	private void send(final String receipt, final ReceiptValidatorListener listener)
	{
		this.worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The fields are order id, sku, token and item type. The Purchase constructor
				// takes the type first, so it gets fields[3] and then 0, 1, 2. For example,
				// "GPA.0\ngems\nforged\ninapp" rebuilds Purchase("inapp", "GPA.0", "gems",
				// "forged").
				String[] fields = receipt.split("\n");
				Purchase purchase = new Purchase(fields[3], fields[0], fields[1], fields[2]);
				try
				{
					String verdict = judge(receipt);
					// Anything but a verdict leaves the receipt stored, to be sent again.
					if(!"valid".equals(verdict) && !"invalid".equals(verdict))
					{
						throw new IOException("Unexpected answer from the receipt verifier: " + verdict);
					}
					// The receipt is removed before the callback, so an exception thrown by the
					// listener cannot leave a judged receipt stored. That exception still reaches
					// onException through the catch below.
					unverifiedReceipts.edit().remove(purchase.mOrderId).commit();
					if("valid".equals(verdict))
					{
						listener.onValidReceipt(purchase);
					}
					else
					{
						listener.onInvalidReceipt(purchase);
					}
				}
				catch(Exception e)
				{
					// Also catches a null first line, which fails both equality checks and so
					// becomes the unexpected-answer IOException.
					listener.onException(e);
				}
			}
		});
	}
	
	/**
	 * Posts the receipt to the server and returns the first line of its answer.
	 */
	private String judge(String receipt) throws IOException
	{
		// Read on every send, so a property set or cleared later applies to the next receipt.
		// ReceiptVerifierTest relies on this to point at a server on a random port.
		String server = System.getProperty(SERVER_PROPERTY);
		if(server == null)
		{
			throw new IOException("No receipt verifier set: " + SERVER_PROPERTY + " is empty");
		}
		// A malformed URL throws MalformedURLException, an IOException, which ends in onException.
		HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
		try
		{
			// With output enabled, HttpURLConnection sends a POST whose body is the receipt in
			// UTF-8.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(receipt.getBytes("UTF-8"));
			out.close();
			// getInputStream throws for an error status such as 500, so that status is reported as
			// an exception rather than as a verdict.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			return in.readLine();
		}
		finally
		{
			// Runs on every path, including after an exception.
			connection.disconnect();
		}
	}
}
