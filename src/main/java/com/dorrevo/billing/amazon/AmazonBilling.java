/*
 * Implements the billing contract on the Amazon in-app purchasing SDK. Each request method starts
 * one SDK call and sets the shared operationInProgress flag. An inner observer registered in the
 * constructor receives the SDK response, clears the flag, refreshes the cached product and
 * purchase lists and reports to the listener. Only one request may be pending: a second one is
 * rejected at once with a failure callback. Per-product cancel flags persist in SharedPreferences,
 * so a revocation is reported only once across app runs.
 */
package com.dorrevo.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.dorrevo.billing.BillingListener;
import com.dorrevo.billing.IBilling;
import com.dorrevo.billing.ProductInfo;
import com.dorrevo.billing.PurchaseInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling {

    //-------------------------------------------------------------------------
    // Attributes
    //-------------------------------------------------------------------------
    
    private static final String BILLING_PREFERENCES = "com.dorrevo.billing";
    
    private PurchasingObserver purchasingObserver = null;

    private BillingListener billingListener = null;
    
    private List<String> productsList;
    /**
     * Stays null until an item data response carrying an item map arrives.
     */
    private List<ProductInfo> productsInfoList;
    private SharedPreferences sharedPreferences;
    
    /**
     * Set by each request method and cleared at the start of every observer response;
     * checkIfBillingIsAvailable reports its negation, so availability means no request is pending,
     * not that the store is supported.
     */
    private boolean operationInProgress = false;
    /**
     * The purchase response carries no product id of its own here, so it is reported against this
     * id, which the next accepted purchase overwrites.
     */
    private String currentProductId = "";
    
    private List<PurchaseInfo> productsPurchased = new ArrayList<PurchaseInfo>();

    
    
    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------
    
    public AmazonBilling(Context context,
                         List<String> productsList,
                         BillingListener billingListener ) {
        // Each argument is checked up front; a null one throws before the observer is registered
        // or preferences are opened.
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null!");
        if(productsList == null)
            throw new IllegalArgumentException("Products cannot be null!");   
        if(billingListener == null)
            throw new IllegalArgumentException("Listener cannot be null!");
        
        this.billingListener = billingListener;
        this.productsList = productsList;
        
        purchasingObserver = new PurchasingObserver(context);
        
        sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
        
        // Registration routes all later SDK responses to the inner observer; the listener is told
        // billing started immediately, without waiting for any SDK reply.
        PurchasingManager.registerObserver(purchasingObserver);
        
        billingListener.onBillingStarted(true);
    }

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    @Override
    public boolean checkIfBillingIsAvailable() { 
        return (!operationInProgress);        
    }  
    
    @Override
    public void requestPurchase(String productId, Activity activity) {
        if(!operationInProgress){
            operationInProgress = true;
            currentProductId = productId;
            PurchasingManager.initiatePurchaseRequest(productId);
        }else{
            if(billingListener != null)
                billingListener.onPurchaseFinished(productId, BillingListener.PurchaseResult.FAILED);
        }
    }
  
    @Override
    public void consumeProduct(String productId){
        // No SDK call is made: success is reported immediately for any product id.
        this.billingListener.onConsumeFinished(productId, true);
    }
    
    @Override
    public void requestSubscription(String productId, Activity activity) {
        // Subscriptions use the same purchase request, so they share the pending-operation guard
        // and the purchase callback.
        requestPurchase(productId, activity);  
    }

    @Override
    public void updateProductsList() {
        if(!operationInProgress){
            operationInProgress = true;
            // The SDK takes a set, so duplicate ids are sent once; the response is later matched
            // back against productsList in its original order.
            PurchasingManager.initiateItemDataRequest(new HashSet<String>(productsList));
        }else{
            if(billingListener != null)
                billingListener.onProductsUpdateFinished(false);
        }
    }
    
    @Override
    public void updatePurchasesList() {
        if(!operationInProgress){
            operationInProgress = true;
            // Starting from the beginning offset asks for the whole purchase history; the observer
            // follows further pages itself.
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }else{
            if(billingListener != null)
                billingListener.onPurchasesUpdateFinished(false);
        }
    }
    
    @Override
    public ProductInfo getProduct(String productId){
        // Null before product data exists; otherwise a linear scan returns the first entry with a
        // matching id, or null.
        if(productsInfoList == null) return null;
        
        ProductInfo prodInfo = null;
        for (int i = 0; i < productsInfoList.size(); i++) {
            if(productId.equals(productsInfoList.get(i).getProductId())){
                prodInfo =  productsInfoList.get(i);
                break;
            }
        }
        
        return prodInfo;
    }

    @Override
    public List<ProductInfo> getProductsList(){
        // Returns the internal list itself, which is null until product data has loaded.
        return productsInfoList;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return productsPurchased;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode,
            Intent data) {
    }
    
    @Override
    public void onDestroy() {
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        for (PurchaseInfo purchase : productsPurchased) {
            if(purchase.getSku().equals(productId))
                return purchase;
        }
        return null;
    }

    //-------------------------------------------------------------------------
    // Private Methods
    //-------------------------------------------------------------------------
    
    private boolean isCanceled(String productId){
        // The key is the product id with "Cancel" appended, e.g. "gem" becomes "gemCancel". An id
        // with no stored flag reads as canceled, so a revoked SKU is reported only if a receipt or
        // successful purchase once set its flag to false.
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }
    
    private void cancel(String productId, boolean canceled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", canceled);
        editor.commit();
    }
    
    //-------------------------------------------------------------------------
    // Private Classes
    //-------------------------------------------------------------------------
    
    private class PurchasingObserver extends BasePurchasingObserver {

        /**
         * These accumulate receipts and revoked SKUs across the pages of one purchase-updates
         * sequence until the last page arrives.
         */
        private ArrayList<PurchaseInfo> productsPurchasedAux = null;
        private ArrayList<String> productsRevoked = null;
        
        public PurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse response) {
            super.onGetUserIdResponse(response);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse response) {
            // Clearing the flag before reporting lets the listener start another request from
            // within its callback.
            operationInProgress = false;
            
            Map<String, Item> itensMap = response.getItemData();
            
            // Without an item map the previous product list is kept unchanged.
            if (itensMap != null) {

                productsInfoList = new ArrayList<ProductInfo>();
                
                for (int i = 0; i < productsList.size(); i++) {
                    String productId = productsList.get(i);
                    Item item = itensMap.get(productId);
                    
                    // Ids the store did not return are skipped, so the list keeps productsList
                    // order but may be shorter; the price gets a dollar sign prefix, e.g. "0.99"
                    // becomes "$0.99".
                    if(item != null)
                        productsInfoList.add(new ProductInfo(productId,
                                                              "$" + item.getPrice(),
                                                              item.getTitle()));
                }
            }
            
            // Only a FAILED status counts as failure; any other status reports true.
            billingListener.onProductsUpdateFinished(!response.getItemDataRequestStatus()
                                                                .equals(ItemDataResponse.ItemDataRequestStatus.FAILED));
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            operationInProgress = false;
            
            if(billingListener == null) return;
            
            // A null response or status reports FAILED; a status outside the four handled cases
            // sends no callback.
            if(response != null && response.getPurchaseRequestStatus() != null){
                switch(response.getPurchaseRequestStatus()){
                    case SUCCESSFUL:
                        billingListener.onPurchaseFinished(currentProductId, BillingListener.PurchaseResult.SUCCESS);
                        // Marking the product as not canceled lets a later revocation of it be
                        // reported once.
                        cancel(currentProductId, false);
                        break;
                    case FAILED:
                        billingListener.onPurchaseFinished(currentProductId, BillingListener.PurchaseResult.FAILED);
                        break;
                    case INVALID_SKU:
                        billingListener.onPurchaseFinished(currentProductId, BillingListener.PurchaseResult.SKU_INVALID);
                        break;
                    case ALREADY_ENTITLED:
                        billingListener.onPurchaseFinished(currentProductId, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
                        break;
                    default: break;
                }
            }else{
                billingListener.onPurchaseFinished(currentProductId, BillingListener.PurchaseResult.FAILED);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            operationInProgress = false;
            
            if(billingListener == null) return;
            
            if(response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL){
                
                // Both buffers are created on the first page of a sequence; productsPurchasedAux
                // is reset to null after the last page or a failure, so the next sequence rebuilds
                // both.
                if(productsPurchasedAux == null){
                    productsPurchasedAux = new ArrayList<PurchaseInfo>();
                    productsRevoked = new ArrayList<String>();
                }
                
                productsRevoked.addAll(response.getRevokedSkus());
                
                for (Receipt r : response.getReceipts()) {
                    String productId = r.getSku();
                    productsPurchasedAux.add(new PurchaseInfo(productId, r.getPurchaseToken()));
                    // Every SKU with a receipt is marked not canceled, so its later revocation can
                    // be reported.
                    cancel(productId,false);
                }
                
                // More pages are requested from the returned offset, and the listener hears
                // nothing until the final page.
                if(response.isMore())
                    PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
                else{
                    for (String productId : productsRevoked) {
                        // A revoked sku that still has a receipt is not reported as canceled
                        boolean purchased = false;
                        for (PurchaseInfo purchase : productsPurchasedAux) {
                            if(productId.equals(purchase.getSku())){
                                purchased = true;
                                break;
                            }
                        }
                        // Example: SKU "gem" revoked, with no receipt in any page and a stored
                        // flag of false, triggers onCancelProduct once, then stores true, so later
                        // sequences skip it.
                        if(!purchased && !isCanceled(productId)){
                            billingListener.onCancelProduct(productId);
                            cancel(productId, true);
                        }
                    }
                    // Only here does the accumulated list replace the published one; while pages
                    // remain or after a failure, getPurchases keeps returning the previous list.
                    productsPurchased = productsPurchasedAux;
                    billingListener.onPurchasesUpdateFinished(true);
                    productsPurchasedAux = null;
                }
            }else{
                // A failed page discards the receipts accumulated so far in this sequence.
                productsPurchasedAux = null;
                billingListener.onPurchasesUpdateFinished(false);
            }
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            super.onSdkAvailable(isSandboxMode);
        }
    }
}
