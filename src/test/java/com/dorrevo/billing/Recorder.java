/*
 * A test listener that turns each callback into a short string such as "purchase gems SUCCESS" in
 * events, so that tests can compare whole sequences. events is a CopyOnWriteArrayList because
 * callbacks can come from threads other than the test thread while the test reads the list.
 */
package com.dorrevo.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's listener in the tests: each callback becomes one line in events.
 */
public class Recorder implements BillingListener {

    public final List<String> events = new CopyOnWriteArrayList<String>();

    /** Runs what the backends posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the event comes, for answers from other threads. */
    public void await(String event) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, running the looper
        // each time so that answers posted from other threads get delivered. The final assert
        // lists every event seen when the expected one did not arrive.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    public void onProductsUpdateFinished(boolean result) { events.add("products " + result); }
    public void onPurchasesUpdateFinished(boolean result) { events.add("purchases " + result); }
    public void onBillingStarted(boolean result) { events.add("started " + result); }
    public void onPurchaseFinished(String productId, PurchaseResult result) { events.add("purchase " + productId + " " + result); }
    public void onConsumeFinished(String productId, boolean result) { events.add("consume " + productId + " " + result); }
    public void onCancelProduct(String productId) { events.add("cancel " + productId); }
    public void onRefundProduct(String productId) { events.add("refund " + productId); }
    /**
     * Records only "exception" and drops the exception itself, so tests can match it by equality.
     */
    public void onException(Exception e) { events.add("exception"); }
}
