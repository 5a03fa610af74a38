/*
 * Unit tests for the Google backend of BillingManager under Robolectric, with PlayStore as the
 * store. Each test lists gems and noads, creates a manager over gems, noads and gone, and idles so
 * that setup has finished before the test body runs. buy drives a purchase the way an app must: it
 * starts the request, takes the store screen that the activity started for result and hands
 * RESULT_OK back through handleActivityResult. ReceiptVerifierTest reuses buy and PRODUCTS.
 */
package com.dorrevo.billing;

import static com.dorrevo.billing.Recorder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorrevo.billing.google.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    /**
     * gone is never in the catalog, so it exercises the unknown-product paths.
     */
    static final List<String> PRODUCTS = Arrays.asList("gems", "noads", "gone");

    private final Recorder listener = new Recorder();
    private Activity activity;
    private BillingManager billing;

    @Before
    public void start() {
        // These prices already carry the dollar sign, and the backend returns them unchanged, as
        // updatesProductsThatTheStoreHas checks.
        PlayStore.setCatalog("gems", "100 Gems", "$0.99", "noads", "No Ads", "$1.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = BillingManager.instantiateGoogle(activity, "key", PRODUCTS, listener, null);
        // Google setup finishes only on the looper, so "started true" is logged only after this
        // idle.
        idle();
    }

    /** Buys as the app does: the store screen's result goes back through handleActivityResult. */
    static Intent buy(BillingManager billing, Activity activity, boolean subscription, String productId) {
        if (subscription)
            billing.requestSubscription(productId, activity);
        else
            billing.requestPurchase(productId, activity);
        // Each request in these tests starts a store screen, even for gone or an owned product, so
        // the screen is not null here. Its own request code is passed back to the manager.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The data is null, so the outcome the listener sees comes from PlayStore and not from
        // this intent.
        billing.handleActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        idle();
        // Returned so that a test can check the extras the manager put on the store screen.
        return screen.intent;
    }

    @Test
    public void startsBillingOnceSetUp() {
        assertEquals(Arrays.asList("started true"), listener.events);
        assertTrue(billing.checkIfBillingIsAvailable());

        BillingManager starting = BillingManager.instantiateGoogle(activity, "key", PRODUCTS, listener, null);
        // A second manager that has not idled is not set up yet. It reports unavailable and
        // answers its product update with false, logged at index 1 after the first manager's
        // started true.
        assertFalse(starting.checkIfBillingIsAvailable());
        starting.updateProductsList();
        idle();
        assertEquals("products false", listener.events.get(1));
    }

    @Test
    public void updatesProductsThatTheStoreHas() {
        billing.updateProductsList();
        idle();
        assertTrue(listener.events.contains("products true"));
        // Two products, because gone is not in PlayStore's catalog, and looking gone up gives null
        // rather than throwing.
        assertEquals(2, billing.getProductsList().size());
        assertEquals("$1.99", billing.getProduct("noads").getPrice());
        assertEquals("100 Gems", billing.getProduct("gems").getTitle());
        assertNull(billing.getProduct("gone"));
    }

    @Test
    public void purchaseResults() {
        buy(billing, activity, false, "gems");
        PlayStore.setPaid(true);
        buy(billing, activity, false, "gems");
        buy(billing, activity, false, "gems");
        buy(billing, activity, false, "gone");
        // The first buy fails because PlayStore starts unpaid. After setPaid, the second buy
        // succeeds and the third finds gems already owned, and gone gives SKU_INVALID. This is the
        // same list as in the Amazon test.
        assertEquals(Arrays.asList("started true", "purchase gems FAILED", "purchase gems SUCCESS",
                "purchase gems PRODUCT_ALREADY_OWNED", "purchase gone SKU_INVALID"), listener.events);
    }

    @Test
    public void buysSubscriptionThroughTheSubscriptionFlow() {
        PlayStore.setPaid(true);
        Intent screen = buy(billing, activity, true, "noads");
        // The subscription request marks its store screen with itemType "subs", the extra that
        // buy's returned intent exposes.
        assertEquals("subs", screen.getStringExtra("itemType"));
        assertTrue(listener.events.contains("purchase noads SUCCESS"));
    }

    @Test
    public void consumesOwnedProductsOnly() {
        PlayStore.setPaid(true);
        buy(billing, activity, false, "gems");
        billing.consumeProduct("gems");
        idle();
        billing.consumeProduct("gems");
        idle();
        billing.consumeProduct("noads");
        idle();
        billing.updatePurchasesList();
        idle();
        // The first consume of the bought gems succeeds and the second finds nothing left to
        // consume. noads was never bought, so its consume answers false. Indexes 2 to 4 follow
        // started true and the purchase, and after the update gems is no longer among the
        // purchases.
        assertEquals(Arrays.asList("consume gems true", "consume gems false", "consume noads false"),
                listener.events.subList(2, 5));
        assertNull(billing.getPurchase("gems"));
    }

    @Test
    public void restoresPurchasesAndReportsCancelAndRefundOnce() {
        PlayStore.setPaid(true);
        buy(billing, activity, false, "gems");
        buy(billing, activity, false, "noads");
        billing.updatePurchasesList();
        idle();
        assertEquals(2, billing.getPurchases().size());
        assertNotNull(billing.getPurchase("noads").getOrderId());

        PlayStore.setPurchaseState("gems", 1);
        PlayStore.setPurchaseState("noads", 2);
        billing.updatePurchasesList();
        idle();
        billing.updatePurchasesList();
        idle();
        // The expected events show that state 1 makes the next update report a cancel for gems and
        // state 2 a refund for noads, each before that update's purchases true, and both leave the
        // purchases. The third update reports neither again. Index 3 follows started and the two
        // purchases.
        assertEquals(Arrays.asList("purchases true", "cancel gems", "refund noads", "purchases true", "purchases true"),
                listener.events.subList(3, 8));
        assertTrue(billing.getPurchases().isEmpty());
    }

    @Test
    public void refusesRequestWhileAnotherRuns() {
        billing.updateProductsList();
        assertFalse(billing.checkIfBillingIsAvailable());
        billing.requestPurchase("gems", activity);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // While the product update waits on the looper, the manager reports itself unavailable and
        // refuses the purchase at once. No store screen starts, and purchase gems FAILED is logged
        // before products true.
        assertEquals(Arrays.asList("purchase gems FAILED", "products true"), listener.events.subList(1, 3));
    }

    @Test
    public void answersNothingOnceDestroyed() {
        billing.updateProductsList();
        idle();
        billing.updatePurchasesList();
        billing.onDestroy();
        idle();
        // The purchases update is queued, but onDestroy comes before idle, so its answer never
        // reaches the listener. Afterwards the lists are empty rather than null and the lookups
        // give null, although products were loaded just before.
        assertFalse(listener.events.contains("purchases true"));
        assertFalse(billing.checkIfBillingIsAvailable());
        assertTrue(billing.getProductsList().isEmpty());
        assertTrue(billing.getPurchases().isEmpty());
        assertNull(billing.getProduct("gems"));
        assertNull(billing.getPurchase("gems"));
    }
}
