/*
 * Wraps one store-specific IBilling backend, built by a static factory for either the Google or
 * the Amazon store, and forwards each IBilling call to it. That backend is the only state held
 * here. Once onDestroy has run, it is dropped, and every later call becomes a no-op or returns a
 * default: false, an empty list or null. Request outcomes arrive through the BillingListener given
 * to the factory, not through the return values here.
 */
package com.dorrevo.billing;

import android.app.Activity;
import android.content.Intent;

import com.dorrevo.billing.amazon.AmazonBilling;
import com.dorrevo.billing.google.GoogleBilling;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements IBilling {
    
    //-------------------------------------------------------------------------
    // Properties
    //-------------------------------------------------------------------------
    
    private IBilling billing = null;
    
    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------
    
    private BillingManager(IBilling billing){
        this.billing = billing;
    }
    
    /**
     * Arguments go straight to GoogleBilling; publicKey and productsList swap places in that
     * constructor's parameter order.
     */
    public static BillingManager instantiateGoogle(Activity activity, String publicKey, List<String> productsList,  BillingListener billingListener, List<String> validatorSkuWhiteList ){
        return new BillingManager(new GoogleBilling(activity, productsList, publicKey, billingListener, validatorSkuWhiteList));
    }
    
    /**
     * The Amazon backend takes no public key or SKU white list, and it throws
     * IllegalArgumentException if any argument is null.
     */
    public static BillingManager instantiateAmazon(Activity activity, List<String> productsList,  BillingListener billingListener){
        return new BillingManager(new AmazonBilling(activity, productsList, billingListener));
    }
    
    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------
    
    public boolean checkIfBillingIsAvailable(){
        // False after onDestroy, since no backend remains to ask.
        if(billing != null)
            return billing.checkIfBillingIsAvailable();
        else
            return false;
    }
    
    public void requestPurchase(String productId, Activity activity){
        if(billing != null)
            billing.requestPurchase(productId, activity);
    }
    
    public void consumeProduct(String productId){        
        if(billing != null)
            billing.consumeProduct(productId);
    }
    
    public void requestSubscription(String productId, Activity activity){
        if(billing != null)
            billing.requestSubscription(productId, activity);
    }
    
    public void updateProductsList(){
        if(billing != null)
            billing.updateProductsList();
    }

    public void updatePurchasesList(){
        if(billing != null)
            billing.updatePurchasesList();
    }
    
    public List<ProductInfo> getProductsList(){
        // A fresh empty list after onDestroy, so callers can iterate without a null check; the
        // Amazon backend itself returns null here until product data has arrived.
        if(billing != null)
            return billing.getProductsList();
        else
            return new ArrayList<ProductInfo>();
    }
    
    public List<PurchaseInfo> getPurchases(){
        if(billing != null)
            return billing.getPurchases();
        else
            return new ArrayList<PurchaseInfo>();
    }
    
    @Override
    public ProductInfo getProduct(String productId) {
        // Null both after onDestroy and when the backend knows no such product.
        if(billing != null)
            return billing.getProduct(productId);
        else{
            return null;
        }
    }
    
    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        if(billing != null)
            billing.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void onDestroy(){
        if(billing != null){
            // Exceptions from the backend's teardown are swallowed, so the reference below is
            // still cleared and later calls stay no-ops.
            try {
                billing.onDestroy();
            } catch (Exception e) {}
            
            billing = null;
        }
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        if(billing != null)
            return billing.getPurchase(productId);
        else{
            return null;
        }
    }

}
