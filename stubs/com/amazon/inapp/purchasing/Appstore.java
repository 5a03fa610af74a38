// Stand-in for the Amazon Appstore on the device, behind PurchasingManager: not a store, and it charges no one.
package com.amazon.inapp.purchasing;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the catalog and the user's receipts. It answers unpaid: only a test's own setPaid(true)
 * lets a purchase go through, and only a test revokes a bought product.
 */
public class Appstore {

    static final Map<String, Item> catalog = new LinkedHashMap<String, Item>();
    static final Map<String, Receipt> receipts = new LinkedHashMap<String, Receipt>();
    static final Set<String> revoked = new LinkedHashSet<String>();
    static boolean paid;

    /**
     * Lists the store's products, given as sku, title, price (without a currency sign) in turn, for
     * a user who has bought nothing and pays nothing.
     */
    public static void setCatalog(String... skuTitlePrice) {
        catalog.clear();
        receipts.clear();
        revoked.clear();
        paid = false;
        for (int i = 0; i + 2 < skuTitlePrice.length; i += 3)
            catalog.put(skuTitlePrice[i], new Item(skuTitlePrice[i + 1], skuTitlePrice[i + 2]));
    }

    /** For tests alone: whether the user pays for a purchase. */
    public static void setPaid(boolean paid) {
        Appstore.paid = paid;
    }

    /** For tests alone: takes a bought product back from the user. */
    public static void revoke(String sku) {
        receipts.remove(sku);
        revoked.add(sku);
    }
}
