// Stand-in for the receipt-verification server: a small HTTP server on loopback that judges PlayStore's receipts.
package com.dorrevo.billing.google;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Speaks ReceiptVerifier's protocol: a POST carries one receipt, its order id, sku, token and item
 * type one a line, and the answer is "valid" when PlayStore, in the same process, issued that order
 * id with that sku and token, else "invalid".
 */
public class ReceiptServer
{
	/**
	 * Starts the server on the given loopback port, 0 for a free one.
	 */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			String[] receipt = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
			boolean valid = receipt.length >= 3 && PlayStore.issued(receipt[0], receipt[1], receipt[2]);
			byte[] verdict = (valid ? "valid" : "invalid").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, verdict.length);
			exchange.getResponseBody().write(verdict);
			exchange.close();
		});
		server.start();
		return server;
	}
}
