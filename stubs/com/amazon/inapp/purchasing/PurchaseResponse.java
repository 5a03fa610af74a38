// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): the answer to a purchase request.
package com.amazon.inapp.purchasing;

/**
 * Carries no receipt, unlike the SDK's PurchaseResponse.
 */
public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final PurchaseRequestStatus status;

    PurchaseResponse(PurchaseRequestStatus status) {
        this.status = status;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }
}
