// Stand-in for Amazon's In-App Purchasing SDK (version 1 API): one product of the Appstore stand-in's catalog.
package com.amazon.inapp.purchasing;

/**
 * Lacks the SDK's sku and description getters.
 */
public class Item {

    private final String title;
    private final String price;

    Item(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    /** The price without a currency sign. */
    public String getPrice() {
        return price;
    }
}
