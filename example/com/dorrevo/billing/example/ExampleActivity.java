/*
 * Picks a store backend from the launching intent, builds one BillingManager for the activity's
 * whole life and prints each listener callback to standard output. onCreate creates the manager
 * before any callback can arrive. onActivityResult hands the store screen's result on to the
 * manager, and onDestroy ends the manager before the activity goes. The activity passes itself
 * both as the first argument and as the listener, so the result of every request comes back to the
 * methods below.
 */
package com.dorrevo.billing.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevo.billing.BillingListener;
import com.dorrevo.billing.BillingManager;
import com.dorrevo.billing.ProductInfo;
import com.dorrevo.billing.PurchaseInfo;

import java.util.List;

/**
 * An app's Activity that uses the library: it sells the products named in its intent through the
 * store named there ("google" or "amazon"), and prints every callback that the library makes.
 */
public class ExampleActivity extends Activity implements BillingListener {

    /**
     * Intent extra keys shared with ExampleHost, which fills them in before it starts the
     * activity.
     */
    static final String EXTRA_STORE = "store";
    static final String EXTRA_PRODUCTS = "products";
    /** The app's public key from the Google Play console. */
    private static final String PUBLIC_KEY = "the-app's-base64-public-key";

    /**
     * Package-private so that ExampleHost can drive requests through it directly. It is set only
     * in onCreate.
     */
    BillingManager billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> products = getIntent().getStringArrayListExtra(EXTRA_PRODUCTS);
        // Any store value other than exactly "google" selects the Amazon backend, a missing extra
        // included.
        if ("google".equals(getIntent().getStringExtra(EXTRA_STORE)))
            billing = BillingManager.instantiateGoogle(this, PUBLIC_KEY, products, this, null);
        else
            billing = BillingManager.instantiateAmazon(this, products, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google purchase result reaches the manager through this forward.
        // GoogleBillingTest.buy shows this by calling handleActivityResult by hand with the store
        // screen's request code.
        billing.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Ends the manager before the activity's own teardown. GoogleBillingTest shows that
        // afterwards no queued answer reaches the listener and the lists read empty.
        billing.onDestroy();
        super.onDestroy();
    }

    public void onBillingStarted(boolean result) {
        System.out.println("onBillingStarted(" + result + ")");
    }

    public void onProductsUpdateFinished(boolean result) {
        System.out.println("onProductsUpdateFinished(" + result + ")");
        // Each product prints on its own indented line as id: title, price, in the manager's list
        // order.
        if (billing.getProductsList() != null) {
            for (ProductInfo product : billing.getProductsList())
                System.out.println("    " + product.getProductId() + ": " + product.getTitle() + ", " + product.getPrice());
        }
    }

    public void onPurchaseFinished(String productId, PurchaseResult result) {
        System.out.println("onPurchaseFinished(" + productId + ", " + result + ")");
    }

    public void onPurchasesUpdateFinished(boolean result) {
        System.out.println("onPurchasesUpdateFinished(" + result + ")");
        for (PurchaseInfo purchase : billing.getPurchases())
            System.out.println("    " + purchase.getSku() + ": " + purchase.getOrderId());
    }

    public void onConsumeFinished(String productId, boolean result) {
        System.out.println("onConsumeFinished(" + productId + ", " + result + ")");
    }

    public void onCancelProduct(String productId) {
        System.out.println("onCancelProduct(" + productId + ")");
    }

    public void onRefundProduct(String productId) {
        System.out.println("onRefundProduct(" + productId + ")");
    }

    public void onException(Exception e) {
        System.out.println("onException(" + e + ")");
    }
}
