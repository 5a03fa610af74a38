/*
 * A value holder for one product that is never changed after construction. The constructor takes
 * the id, price and title in that order, unlike the id, title, price order in which the catalogs
 * are listed. The getters return the strings as given.
 */
package com.dorrevo.billing;

/**
 * One product that the store offers, with its price as the backend shows it.
 */
public class ProductInfo {

    //-------------------------------------------------------------------------
    // Attributes
    //-------------------------------------------------------------------------
    
    private String productId;
    /**
     * A display string as the backend formats it, such as "$0.99", not a number.
     */
    private String price;
    private String title;
    
    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    
    public ProductInfo(String productId, String price, String title){
        this.productId = productId;
        this.price = price;
        this.title = title;
    }
    
    //-------------------------------------------------------------------------
    // Getters
    //-------------------------------------------------------------------------
    
    public String getProductId() {
        return productId;
    }
    
    public String getPrice(){
        return price;
    }
    
    public String getTitle(){
        return title;
    }

}
