/*
 * Read-only pair of a purchased product's SKU and an identifier for the purchase; purchases are
 * looked up by SKU.
 */
package com.dorrevo.billing;

public class PurchaseInfo {

    //-------------------------------------------------------------------------
    // Attributes
    //-------------------------------------------------------------------------
    
    private String sku;
    /**
     * For the Amazon backend this holds the receipt's purchase token rather than an order number.
     */
    private String orderId;
    
    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    
    public PurchaseInfo(String sku, String orderId){
        this.sku = sku;
        this.orderId = orderId;
    }
    
    //-------------------------------------------------------------------------
    // Getters
    //-------------------------------------------------------------------------
    
    public String getSku() {
        return sku;
    }
    
    public String getOrderId(){
        return orderId;
    }

}
