/*
 * Contract for a store backend that BillingManager delegates to; in AmazonBilling the request
 * methods only start store operations whose outcomes reach a BillingListener later, and the
 * getters read what earlier updates cached.
 */
package com.dorrevo.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IBilling {
    boolean checkIfBillingIsAvailable();
    void requestPurchase(String productId, Activity activity);
    void consumeProduct(String productId);
    void requestSubscription(String productId, Activity activity);
    void updateProductsList();
    void updatePurchasesList();
    List<ProductInfo> getProductsList();
    ProductInfo getProduct(String productId);
    List<PurchaseInfo> getPurchases();
    PurchaseInfo getPurchase(String productId);
    void handleActivityResult(int requestCode, int resultCode, Intent data);
    void onDestroy();
}
