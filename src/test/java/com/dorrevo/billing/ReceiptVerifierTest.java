/*
 * Tests the Google backend together with ReceiptVerifier against a real local HTTP server from
 * ReceiptServer, whose port goes into the verifier's system property. The manager is built with
 * gems as the one product sent for verification. Verdicts come from the verifier's thread, so
 * these tests wait with Recorder.await rather than a single idle. stop ends the manager, the
 * server and the property, so that no server outlives its test.
 */
package com.dorrevo.billing;

import static com.dorrevo.billing.GoogleBillingTest.PRODUCTS;
import static com.dorrevo.billing.GoogleBillingTest.buy;
import static com.dorrevo.billing.Recorder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dorrevo.billing.google.PlayStore;
import com.dorrevo.billing.google.Purchase;
import com.dorrevo.billing.google.ReceiptServer;
import com.dorrevo.billing.google.ReceiptVerifier;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiptVerifierTest {

    private final Recorder listener = new Recorder();
    private Activity activity;
    private HttpServer server;
    private BillingManager billing;

    @Before
    public void start() throws IOException {
        PlayStore.setCatalog("gems", "100 Gems", "$0.99", "noads", "No Ads", "$1.99");
        // Paid from the start, so every buy succeeds at the store and only the verdict varies
        // between tests.
        PlayStore.setPaid(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server and the property must exist before the manager is built, because a manager's
        // start resends stored receipts, as unverifiedReceiptIsRetriedAtTheNextStart shows.
        serve();
        billing = BillingManager.instantiateGoogle(activity, "key", PRODUCTS, listener, Arrays.asList("gems"));
        idle();
    }

    private void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back into the URL.
        server = ReceiptServer.start(0);
        System.setProperty(ReceiptVerifier.SERVER_PROPERTY,
                "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        billing.onDestroy();
        server.stop(0);
        // Cleared so that later tests again see no server set.
        System.clearProperty(ReceiptVerifier.SERVER_PROPERTY);
    }

    @Test
    public void whitelistedPurchaseSucceedsOnceTheServerSaysValid() throws Exception {
        buy(billing, activity, false, "gems");
        // SUCCESS is reported only after the server answers valid on the worker thread, so await
        // polls for it.
        listener.await("purchase gems SUCCESS");
    }

    @Test
    public void receiptThatTheStoreNeverIssuedIsInvalid() throws Exception {
        Recorder verdicts = new Recorder();
        // Calls the verifier directly with a gems receipt whose token the store never issued. The
        // server answers invalid, and the rebuilt purchase still carries sku gems.
        new ReceiptVerifier(activity).verifyReceipt(new Purchase("inapp", "GPA.0", "gems", "forged"),
                new ReceiptVerifier.ReceiptValidatorListener() {
                    public void onValidReceipt(Purchase purchase) { verdicts.events.add("valid"); }
                    public void onInvalidReceipt(Purchase purchase) { verdicts.events.add("invalid " + purchase.getSku()); }
                    public void onException(Exception e) { verdicts.events.add("exception"); }
                });
        verdicts.await("invalid gems");
    }

    @Test
    public void unverifiedReceiptIsRetriedAtTheNextStart() throws Exception {
        server.stop(0);
        buy(billing, activity, false, "gems");
        listener.await("exception");
        assertFalse(listener.events.contains("purchase gems SUCCESS"));
        // With the server stopped, the send fails. The exception is recorded, no success is
        // reported, and the receipt stays stored when this manager ends.
        billing.onDestroy();

        serve();
        Recorder later = new Recorder();
        // A new server on a new port and a new manager with a fresh Recorder. Its start resends
        // the stored gems receipt, and the valid answer reports SUCCESS without another buy.
        billing = BillingManager.instantiateGoogle(activity, "key", PRODUCTS, later, Arrays.asList("gems"));
        later.await("purchase gems SUCCESS");
    }

    @Test
    public void purchaseOffTheWhitelistSucceedsWithoutTheServer() {
        System.clearProperty(ReceiptVerifier.SERVER_PROPERTY);
        buy(billing, activity, false, "noads");
        // noads is not on the list, so its purchase succeeds with no server set and no exception
        // event appears.
        assertEquals(Arrays.asList("started true", "purchase noads SUCCESS"), listener.events);
    }
}
