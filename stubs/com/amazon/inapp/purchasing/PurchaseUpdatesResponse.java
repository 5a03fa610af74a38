// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): one page of the user's receipts.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL
    }

    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean more) {
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.offset = offset;
        this.more = more;
    }

    /**
     * Always SUCCESSFUL here, while the SDK can also answer FAILED.
     */
    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    /** Where the next page starts. */
    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
