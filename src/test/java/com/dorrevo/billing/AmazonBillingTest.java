/*
 * Unit tests for the Amazon backend of BillingManager under Robolectric, with the Appstore class
 * as the store. Each test starts from a freshly listed catalog and a manager over noads, gone,
 * gems and coins, where gone is not in the catalog. The store posts its answers to the main
 * looper, so idle has to run after a request before its callback is checked. Events are read by
 * position from the Recorder, starting with "started true" at index 0.
 */
package com.dorrevo.billing;

import static com.dorrevo.billing.Recorder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.inapp.purchasing.Appstore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {

    private final Recorder listener = new Recorder();
    private Activity activity;
    private BillingManager billing;

    @Before
    public void start() {
        // Listed as sku, title, price triples. setCatalog also clears receipts, revocations and
        // the paid flag, so every test begins with a user who owns nothing and does not pay.
        Appstore.setCatalog("gems", "100 Gems", "0.99", "noads", "No Ads", "1.99", "coins", "Coins", "2.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The order given here, not the catalog's order, decides the order of getProductsList, as
        // updatesProductsInTheListsOrder checks.
        billing = BillingManager.instantiateAmazon(activity, Arrays.asList("noads", "gone", "gems", "coins"), listener);
    }

    private void buy(String productId) {
        billing.requestPurchase(productId, activity);
        idle();
    }

    @Test
    public void startsBillingAtOnce() {
        // Amazon reports started true during construction, with no idle, unlike the Google setup.
        assertEquals(Arrays.asList("started true"), listener.events);
        assertTrue(billing.checkIfBillingIsAvailable());
    }

    @Test
    public void updatesProductsInTheListsOrder() {
        billing.updateProductsList();
        idle();
        // Index 1 comes after "started true". The size is three because gone is not in the
        // catalog, and "$0.99" shows that the backend adds a dollar sign to the catalog's bare
        // "0.99".
        assertEquals("products true", listener.events.get(1));
        assertEquals(3, billing.getProductsList().size());
        assertEquals("noads", billing.getProductsList().get(0).getProductId());
        assertEquals("$0.99", billing.getProduct("gems").getPrice());
        assertNull(billing.getProduct("gone"));
    }

    @Test
    public void purchaseResults() {
        buy("gems");
        Appstore.setPaid(true);
        buy("gems");
        billing.requestSubscription("gems", activity);
        idle();
        buy("gone");
        // The first buy fails because the user is unpaid, and after setPaid the second succeeds.
        // The subscription request for gems, which is now owned, gives PRODUCT_ALREADY_OWNED, so
        // this path treats a subscription like a purchase. gone gives SKU_INVALID.
        assertEquals(Arrays.asList("started true", "purchase gems FAILED", "purchase gems SUCCESS",
                "purchase gems PRODUCT_ALREADY_OWNED", "purchase gone SKU_INVALID"), listener.events);
    }

    @Test
    public void refusesRequestWhileAnotherRuns() {
        billing.updateProductsList();
        billing.requestPurchase("gems", activity);
        billing.updatePurchasesList();
        // There is no idle between the calls, so the product update is still pending. The purchase
        // fails at once, the purchases update answers false synchronously, and the product answer
        // has not run yet.
        assertEquals(Arrays.asList("started true", "purchase gems FAILED", "purchases false"), listener.events);
    }

    @Test
    public void consumesAtOnce() {
        billing.consumeProduct("gems");
        // Answers true synchronously even though gems was never bought, because no idle comes
        // before the check.
        assertEquals("consume gems true", listener.events.get(1));
    }

    @Test
    public void restoresPurchasesPageByPage() {
        Appstore.setPaid(true);
        buy("gems");
        buy("noads");
        buy("coins");
        billing.updatePurchasesList();
        idle();
        // Index 4 follows started and three purchases. With the stub's page size of 2, three
        // receipts take two pages, yet only one "purchases true" appears, so the manager reports
        // after it has gathered all pages.
        assertEquals(Arrays.asList("purchases true"), listener.events.subList(4, 5));
        assertEquals(3, billing.getPurchases().size());
        assertNotNull(billing.getPurchase("coins").getOrderId());
        assertNull(billing.getPurchase("gone"));
    }

    @Test
    public void reportsRevokedProductOnce() {
        Appstore.setPaid(true);
        buy("gems");
        Appstore.revoke("gems");
        billing.updatePurchasesList();
        idle();
        billing.updatePurchasesList();
        idle();
        // revoke removes the receipt and lists gems as revoked. The first update reports cancel
        // gems before its purchases true. The second update reports no cancel, although the stub
        // still sends gems among the revoked skus on its first page.
        assertEquals(Arrays.asList("cancel gems", "purchases true", "purchases true"), listener.events.subList(2, 5));
        assertNull(billing.getPurchase("gems"));
    }
}
