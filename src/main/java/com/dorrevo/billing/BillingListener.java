/*
 * Callbacks through which a billing backend reports the outcome of its requests to the app;
 * PurchaseResult separates the ways a purchase attempt can end beyond plain success or failure.
 */
package com.dorrevo.billing;

public interface BillingListener {
    public enum PurchaseResult {
        SUCCESS,
        SKU_INVALID,
        FAILED,
        PRODUCT_ALREADY_OWNED,
        RECEIPT_INVALID
    }

    void onProductsUpdateFinished(boolean result);
    void onPurchasesUpdateFinished(boolean result);
    void onBillingStarted(boolean result);
    void onPurchaseFinished(String productId, PurchaseResult result);
    void onConsumeFinished(String productId, boolean result);
    void onCancelProduct(String productId);
    void onRefundProduct(String productId);
    void onException(Exception e);
}
