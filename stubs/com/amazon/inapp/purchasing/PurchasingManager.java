// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): sends each request to the Appstore stand-in and posts the answer to the registered observer on the main looper.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {

    /** Receipts a page, small so that paging runs. */
    private static final int PAGE_SIZE = 2;

    private static BasePurchasingObserver observer;

    /**
     * Only stores the observer. The SDK also calls onSdkAvailable, which this stub never does.
     */
    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    /**
     * Returns no request id, unlike the SDK's initiate methods, which return one.
     */
    public static void initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            if (Appstore.catalog.containsKey(sku))
                items.put(sku, Appstore.catalog.get(sku));
        }
        ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        answer(() -> observer.onItemDataResponse(new ItemDataResponse(status, items)));
    }

    /**
     * Decides at once from the catalog and the paid flag, with no purchase dialog, unlike the SDK.
     */
    public static void initiatePurchaseRequest(String sku) {
        PurchaseResponse.PurchaseRequestStatus status;
        if (!Appstore.catalog.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (Appstore.receipts.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (!Appstore.paid) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            Appstore.receipts.put(sku, new Receipt(sku, UUID.randomUUID().toString()));
            Appstore.revoked.remove(sku);
        }
        answer(() -> observer.onPurchaseResponse(new PurchaseResponse(status)));
    }

    /** One page of receipts from the offset; the revoked skus come with the first page. */
    public static void initiatePurchaseUpdatesRequest(Offset offset) {
        List<Receipt> all = new ArrayList<Receipt>(Appstore.receipts.values());
        int end = Math.min(offset.position + PAGE_SIZE, all.size());
        Set<Receipt> page = new LinkedHashSet<Receipt>(all.subList(offset.position, end));
        Set<String> revokedSkus = offset.position == 0 ? new HashSet<String>(Appstore.revoked) : new HashSet<String>();
        answer(() -> observer.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(page, revokedSkus, new Offset(end), end < all.size())));
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
