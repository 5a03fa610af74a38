package com.dorrevo.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;

import com.dorrevo.billing.BillingListener;
import com.dorrevo.billing.BillingListener.PurchaseResult;
import com.dorrevo.billing.IBilling;
import com.dorrevo.billing.ProductInfo;
import com.dorrevo.billing.PurchaseInfo;
import com.dorrevo.billing.google.IabHelper.OnConsumeFinishedListener;
import com.dorrevo.billing.google.IabHelper.OnIabPurchaseFinishedListener;
import com.dorrevo.billing.google.IabHelper.OnIabSetupFinishedListener;
import com.dorrevo.billing.google.IabHelper.QueryInventoryFinishedListener;
import com.dorrevo.billing.google.ReceiptVerifier.ReceiptValidatorListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class created to implement Google In-App Billing.
 *
 */
public class GoogleBilling implements IBilling
{
	/**
	 * A list of the user purchases available.
	 */
	private List<PurchaseInfo> purchasedProducts;
	/**
	 * Preferences key.
	 */
	private static final String BILLING_PREFERENCES = "com.dorrevo.billing";
	/**
	 * Request code used for the purchase flow.
	 */
	private static final int PURCHASE_REQUEST_CODE = 5621;
	
	/**
	 * Receipt validator object to test receipts.
	 * @see ReceiptVerifier
	 */
	private ReceiptVerifier validator;
	/**
	 * IabHelper utility from Google.
	 */
	private IabHelper iabHelper;
	/**
	 * Listener that forwards the billing events to the external listener.
	 */
	private InternalBillingListener internalBillingListener;
	/**
	 * A list of Product names (String) to be available to purchase.
	 */
	private List<String> productsList;
	/**
	 * A list of products and their titles and price information.
	 */
	private List<ProductInfo> productsInfoList;
	/**
	 * A list of purchases that the user already has.
	 */
	private List<Purchase> purchasedItens;
	/**
	 * True when there is an operation already in progress using the billing helper, False in other case.
	 */
	private boolean operationInProgress;
	/**
	 * True when the factory is setup, False in other case.
	 */
	private boolean isSetUp;
	/**
	 * SharedPreferences to store the cancel and refund state of the products.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * The productId related to the current operation in progress.
	 */
	private String currentProductId;
	/**
	 * List of products that will have their receipts validated.
	 */
	private List<String> validatorSkuWhiteList;
	
	/**
	 * 
	 * This class make sure that the listeners are called in the UI Thread.
	 *
	 */
	private class InternalBillingListener implements BillingListener
	{
		/**
		 * Every callback is posted to the main looper, so it runs on the UI thread and never
		 * inside the calling method, even when the caller is already on the UI thread.
		 */
		private BillingListener externalListener;
		private Handler uiThreadHandler;
		
		public InternalBillingListener(BillingListener externalListener)
		{
			this.externalListener = externalListener;
			this.uiThreadHandler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void onProductsUpdateFinished(final boolean success)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onProductsUpdateFinished(success);
					}		
				}
			});
		}

		@Override
		public void onPurchasesUpdateFinished(final boolean success) 
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onPurchasesUpdateFinished(success);
					}
				}
			});
		}

		@Override
		public void onBillingStarted(final boolean success)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onBillingStarted(success);
					}
				}
			});
		}
	
		@Override
		public void onPurchaseFinished(final String productId, final PurchaseResult purchaseResult)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onPurchaseFinished(productId, purchaseResult);
					}
				}
			});
		}

		@Override
		public void onConsumeFinished(final String productId, final boolean succeded)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onConsumeFinished(productId, succeded);
					}
				}
			});
		}

		@Override
		public void onCancelProduct(final String productId)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onCancelProduct(productId);
					}
				}
			});
		}
		
		@Override
		public void onRefundProduct(final String productId)
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onRefundProduct(productId);
					}
				}
			});			
		}
		
		@Override
		public void onException(final Exception e) 
		{
			this.uiThreadHandler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(externalListener != null)
					{
						externalListener.onException(e);
					}
				}
			});	
		}	
	}
	
	/**
	 * GoogleBilling constructor. It will receive the Context that the GoogleBilling is working at, the list 
	 * of products that the GoogleBilling will consider available to purchase, a String with the public key to be used and a BillingListener.
	 * @param context Context that the GoogleBilling is working at.
	 * @param productsList A list of products that the GoogleBilling will consider available to purchase.
	 * @param publicKey A String with the public key to be used.
	 * @param listener BillingListener that will receive the GoogleBilling calls.
	 * @param validatorSkuWhiteList List of products that will have their receipts validated.
	 */
	public GoogleBilling(Context context, List<String> productsList, String publicKey, BillingListener listener, List<String> validatorSkuWhiteList)
	{
		
		this.iabHelper = null;
		this.internalBillingListener = null;
		this.productsList = null;
		this.productsInfoList = null;
		this.purchasedItens = null;
		this.operationInProgress = false;
		this.isSetUp = false;
		this.sharedPreferences = null;
		this.currentProductId = "";
		this.purchasedProducts = new ArrayList<PurchaseInfo>();
		
		if(context == null)
		{
			throw new IllegalArgumentException("Context cannot be null!");
		}
		else if(productsList == null)
		{
			throw new IllegalArgumentException("Products cannot be null!");
		}
		else if(publicKey == null)
		{
			throw new IllegalArgumentException("CP cannot be null!");
		}
		else if(listener == null)
		{
			throw new IllegalArgumentException("Listener cannot be null!");
		}
	
		this.productsList = productsList;
		internalBillingListener = new InternalBillingListener(listener);
		this.iabHelper = new IabHelper(context, publicKey);
		// The anonymous listener fields are set by field initializers, which run before this
		// constructor body, so setupListener is already non-null here.
		this.iabHelper.startSetup(setupListener);
		// A null whitelist is allowed and means no purchase has its receipt verified.
		this.validatorSkuWhiteList = validatorSkuWhiteList;		
		// This file holds the per-product Cancel and Refund flags.
		this.sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
		
		this.validator = new ReceiptVerifier(context);
		// Receipts left unverified earlier are retried here. Their outcomes arrive through
		// onPurchaseFinished like a fresh purchase, even though no purchase request is in
		// progress.
		this.validator.retryUnverifiedPurchases(new ReceiptValidatorListener() 
		{
			@Override
			public void onInvalidReceipt(Purchase purchase)
			{
				internalBillingListener.onPurchaseFinished(purchase.mSku, PurchaseResult.RECEIPT_INVALID);
			}

			@Override
			public void onValidReceipt(Purchase purchase)
			{
				internalBillingListener.onPurchaseFinished(purchase.mSku, PurchaseResult.SUCCESS);
			}

			@Override
			public void onException(Exception e)
			{
				internalBillingListener.onException(e);
			}
		});
	}
			
	/**
	 * QueryInventoryFinishedListener that is the base for other listeners.
	 */
	private QueryInventoryFinishedListener baseUpdateProductsListener = new QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			// A null inventory leaves the previous product and purchase lists untouched. A
			// non-null one replaces both lists wholesale. This listener never clears
			// operationInProgress; each caller does that.
			if(inv != null)
			{
				productsInfoList = new ArrayList<ProductInfo>();
				// Products come from the skus the inventory returned, so an id in productsList
				// that the store did not return is absent from productsInfoList.
				List<String> productsAvailable = new ArrayList<String>(inv.mSkuMap.keySet());
				purchasedItens = inv.getAllPurchases();
				if(productsAvailable != null)
				{
					for(int i = 0; i < productsAvailable.size(); i++)
					{
						String currentProduct = productsAvailable.get(i);
						SkuDetails skuDetails = inv.getSkuDetails(currentProduct);
						productsInfoList.add(new ProductInfo(currentProduct, skuDetails.getPrice(), skuDetails.getTitle()));
					}
				}
			}
		}
	};
	/**
	 * QueryInventoryFinishedListener used to update products information. This is the listener provided by default.
	 */
	private QueryInventoryFinishedListener updateProductListener = new QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{
			// The busy flag is cleared before the external callback, so the callback may start the
			// next operation. With a null result no callback fires at all.
			operationInProgress = false;
			iabHelper.flagEndAsync();
			baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
			if(result != null)
			{
				internalBillingListener.onProductsUpdateFinished(result.isSuccess());	
			}
		}
	};
	
	/**
	 * OnConsumeFinishedListener used when a product is consumed.
	 */
	private OnConsumeFinishedListener consumeListener = new OnConsumeFinishedListener() 
	{
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			operationInProgress = false;
			iabHelper.flagEndAsync();
			if(purchase != null && result != null)
			{				
				internalBillingListener.onConsumeFinished(purchase.getSku(), result.isSuccess());
			}
			else
			{
				// If the purchase or result is missing, the id of the consume that was requested
				// is reported instead.
				internalBillingListener.onConsumeFinished(currentProductId, false);
			}
		}
	};
	
	/**
	 * OnIabPurchaseFinishedListener used when a purchase flow is finished.
	 */
	private OnIabPurchaseFinishedListener requestPurchaseListener = new OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
		{
			// The operation ends here even when the result is null, and in that case no callback
			// fires at all.
			operationInProgress = false;
			iabHelper.flagEndAsync();
			
			if(result == null)
			{
				return;
			}
			// When the result is not SUCCESS, currentProductId is reported rather than this sku.
			String productId = "undefined";
			if (info != null)
			{		
				productId = info.getSku();
				if(result.isSuccess())
				{
					//If the user finished a transaction, then he was not refunded and the purchase wasn't canceled.
					cancel(productId, false);
					refund(productId, false);
					if(purchasedItens == null)
					{
						purchasedItens = new ArrayList<Purchase>();
					}
					// The purchase is appended so a consume right after it finds the Purchase
					// without querying the inventory again.
					purchasedItens.add(info);
				}
			}
			
			PurchaseResult purchaseResult = PurchaseResult.FAILED;
			// Only response codes 7, 4 and 0 are mapped; every other code stays FAILED.
			switch (result.getResponse()) 
			{
				case 7:
					
					purchaseResult = PurchaseResult.PRODUCT_ALREADY_OWNED;
					break;
		
				case 4:
					
					purchaseResult = PurchaseResult.SKU_INVALID;	
					break;
					
				case 0:
					
					purchaseResult = PurchaseResult.SUCCESS;
					break;
					
				default:
					
					break;
			}
			if(purchaseResult.equals(PurchaseResult.FAILED))
			{
				internalBillingListener.onPurchaseFinished(currentProductId, purchaseResult);
			}
			else if(purchaseResult.equals(PurchaseResult.SUCCESS))
			{
				final String finalProdId = productId;
								
				// Only whitelisted skus wait for receipt verification, and their result arrives
				// later through the validator. operationInProgress is already false by then, so
				// another operation can start meanwhile.
				if(validatorSkuWhiteList != null && validatorSkuWhiteList.contains(finalProdId))
				{
					validator.verifyReceipt(info, new ReceiptValidatorListener() 
					{
						
						@Override
						public void onValidReceipt(Purchase purchase) 
						{
							internalBillingListener.onPurchaseFinished(finalProdId, PurchaseResult.SUCCESS);
						}
						
						@Override
						public void onInvalidReceipt(Purchase purchase) 
						{
							internalBillingListener.onPurchaseFinished(finalProdId, PurchaseResult.RECEIPT_INVALID);
						}
						
						@Override
						public void onException(Exception e) 
						{
							internalBillingListener.onException(e);
						}
					});
				}
				else
				{
					internalBillingListener.onPurchaseFinished(finalProdId, PurchaseResult.SUCCESS);
				}
			}
			else
			{
				internalBillingListener.onPurchaseFinished(currentProductId, purchaseResult);
			}
		}
	};
	
	/**
	 * QueryInventoryFinishedListener used to update User Purchases (Restore). This is the listener provided by default.
	 */
	private QueryInventoryFinishedListener restoreListener = new QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		{			
			// A null result gives no callback. A null inventory reports failure and leaves
			// purchasedProducts as it was.
			baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
			operationInProgress = false;
			iabHelper.flagEndAsync();
			
			if(result == null)
			{
				return;
			}
			
			if(inv == null)
			{
				internalBillingListener.onPurchasesUpdateFinished(false);
				return;
			}
			
			List<PurchaseInfo> productsOwned = new ArrayList<PurchaseInfo>();
			List<String> allProducts = new ArrayList<String>(inv.mSkuMap.keySet());
			
			// Only skus present in the inventory's sku map are checked for a purchase.
			for (int i = 0; i < allProducts.size(); i++) 
			{
				Purchase purchase = inv.getPurchase(allProducts.get(i));	
				if(purchase != null)
				{
					String productId = purchase.getSku();
					
					switch (purchase.getPurchaseState()) 
					{
						//Purchased
						case 0:
							productsOwned.add(new PurchaseInfo(productId, purchase.mOrderId));
							// Clearing both flags re-arms the notifications, so a later cancel or
							// refund of this product is reported once.
							refund(productId, false);
							cancel(productId, false);
							break;
							
						//Canceled
						case 1:
							
							// Both flags are set on cancel or on refund, so only one notification
							// fires per product until it shows as purchased again. After a cancel,
							// a later refund is not reported either.
							if(!isCanceled(productId))
							{
								internalBillingListener.onCancelProduct(productId);
								refund(productId, true);
								cancel(productId, true);
							}
							break;
							
						//Refunded
						case 2:
							
							if(!isRefunded(productId))
							{
								internalBillingListener.onRefundProduct(productId);
								refund(productId, true);
								cancel(productId, true);
							}
							break;
					}
				}
					
			}
			
			// The list is replaced only when a restore completes with an inventory; purchases made
			// through requestPurchase are not added to it.
			purchasedProducts = productsOwned;
			internalBillingListener.onPurchasesUpdateFinished(result.isSuccess());
			
		}
	};
	
	/**
	 * OnIabSetupFinishedListener used when the setup is done. This is the listener provided by default.
	 */
	private OnIabSetupFinishedListener setupListener = new OnIabSetupFinishedListener() 
	{		
		@Override
		public void onIabSetupFinished(IabResult result) 
		{
			// With a null result isSetUp stays false and onBillingStarted never fires.
			if(result != null)
			{
				isSetUp = result.isSuccess();
				operationInProgress = false;
				iabHelper.flagEndAsync();
				internalBillingListener.onBillingStarted(result.isSuccess());		
			}
		}
	};
		
	/**
	 * Update the available products to purchase list. 
	 */
	@Override
	public void updateProductsList() 
	{		
		try
		{
			// Only one async IabHelper operation may run at a time. When busy or not set up,
			// failure is reported at once instead.
			if(!this.operationInProgress && this.isSetUp)
			{
				 this.operationInProgress = true;
				 this.iabHelper.queryInventoryAsync(true, this.productsList, this.updateProductListener);	
			}
			else
			{
				internalBillingListener.onProductsUpdateFinished(false);
			}
		}
		catch(Exception e)
		{
			// The busy flag is released so a failed start does not block every later operation.
			this.operationInProgress = false;
			internalBillingListener.onProductsUpdateFinished(false);
		}
	}

	/**
	 * Request a new purchase for the provided product and the provided activity.
	 * @param productId Id of the product that will be requested.
	 * @param activity The activity that the billing is working at.
	 */
	@Override
	public void requestPurchase(final String productId, Activity activity) 
	{
		try
		{
			// A null productId is reported as a failed purchase carrying a null id.
			if(this.operationInProgress || productId == null || !this.isSetUp)
			{
				internalBillingListener.onPurchaseFinished(productId, PurchaseResult.FAILED);
			}
			else
			{
				this.operationInProgress = true;
				this.currentProductId = productId;
				// This request code must match the one handleActivityResult filters on, or the
				// result never reaches iabHelper.
				this.iabHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, this.requestPurchaseListener);	
			}
		}
		catch(Exception e)
		{
			this.operationInProgress = false;
			internalBillingListener.onPurchaseFinished(productId, PurchaseResult.FAILED);
		}
	}

	/**
	 * Will perform a purchase using the subscription billing flow.
	 * @param productId Id of the product that will be requested.
	 * @param activity The activity that the billing is working at.
	 */
	@Override
	public void requestSubscription(final String productId, Activity activity) 
	{
		try
		{
			if(this.operationInProgress || productId == null || !this.isSetUp)
			{
				internalBillingListener.onPurchaseFinished(productId, PurchaseResult.FAILED);
			}
			else
			{
				this.operationInProgress = true;
				this.currentProductId = productId;
				this.iabHelper.launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, this.requestPurchaseListener);
			}
		}
		catch(Exception e)
		{
			this.operationInProgress = false;
			internalBillingListener.onPurchaseFinished(productId, PurchaseResult.FAILED);
		}
	}
	
	/**
	 * Update the list of the user purchases.
	 */
	@Override
	public void updatePurchasesList() 
	{
		try
		{
			if(!this.operationInProgress && this.isSetUp)
			{
				this.operationInProgress = true;
				this.iabHelper.queryInventoryAsync(true, this.productsList, this.restoreListener);				
			}
			else
			{
				internalBillingListener.onPurchasesUpdateFinished(false);
			}
		}
		catch(Exception e)
		{
			this.operationInProgress = false;
			internalBillingListener.onPurchasesUpdateFinished(false);
		}
	}
	
	/**
	 * Consume a pre determined product. A product needs to be a consumable product to be consumed. Consume means
	 * that the product will no longer be available to the user and also the product will not be owned anymore. 
	 * The listener returns true in case of the consume was successful.
	 */
	@Override				
	public void consumeProduct(final String productId)
	{
		try
		{
			// A null productId gives no callback at all. A busy or not-set-up state reports
			// failure for that id.
			if(!this.operationInProgress && productId != null && this.isSetUp)
			{
				this.operationInProgress = true;
				this.currentProductId = productId;
				
				Purchase purchasedItem = null;
				if(this.purchasedItens != null)
				{
					purchasedItem = getGooglePurchase(productId);
				}
				// Only a cached purchase in state 0 (purchased) is consumed directly. Otherwise
				// the inventory is queried first and the consume is tried once more.
				if(purchasedItem != null && purchasedItem.getPurchaseState() == 0)
				{
					this.iabHelper.consumeAsync(this.getGooglePurchase(productId), this.consumeListener);
				}
				else
				{
					this.iabHelper.queryInventoryAsync(true, this.productsList,  new QueryInventoryFinishedListener()
					{
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) 
						{
							// The busy flag is released while the refreshed inventory is checked
							// and taken again only if a consume actually starts.
							operationInProgress = false;
							baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
							
							Purchase purchase = null;
							if(purchasedItens != null)
							{
								purchase = getGooglePurchase(productId);
								if(purchase != null && purchase.getPurchaseState() == 0)
								{
									try
									{
										operationInProgress = true;
										iabHelper.consumeAsync(purchase, consumeListener);
									}
									catch(Exception e)
									{
										operationInProgress = false;
										internalBillingListener.onConsumeFinished(currentProductId, false);
									}
								}
								else
								{
									internalBillingListener.onConsumeFinished(currentProductId, false);
								}
							}
							else
							{
								internalBillingListener.onConsumeFinished(currentProductId, false);
							}
						}
					});
				}
			}
			else if(productId != null)
			{			
				internalBillingListener.onConsumeFinished(productId, false);
			}
		}
		catch(Exception e)
		{
			operationInProgress = false;
			internalBillingListener.onConsumeFinished(productId, false);
		}		
	}

	/**
	 * List with the products that is able to be purchased. The list length depends on the
	 * ProductsList that is provided when the GoogleBilling is created and the items that the
	 * GoogleBilling can get from Google Play by using an update Products List.
	 */
	@Override
	public List<ProductInfo> getProductsList() 
	{
		// Returns the live list, which stays null until the first inventory result arrives.
		return this.productsInfoList;
	}
	
	/**
	 * Returns ProductInfo of the desired productId if the product is found, null in other case.
	 * @param productId Product id to be found.
	 */
	@Override
	public ProductInfo getProduct(String productId)
	{
		if(this.productsInfoList != null && productId != null)
		{
			ProductInfo prodInfo = null;
			for(int i = 0; i < this.productsInfoList.size(); i++)
			{
				if(productId.equals(this.productsInfoList.get(i).getProductId()))
				{
					prodInfo = this.productsInfoList.get(i);
					break;
				}
			}
			return prodInfo;
		}
		return null;
	}
	
	/**
	 * Returns Purchase Object of the desired productId if it's found, null otherwise. It is used with
	 * the ConsumeProduct Method to do the consume request.
	 * @param productId The id of the product to be consumed.
	 */
	private Purchase getGooglePurchase(String productId)
	{
		// Returns the first purchase whose sku matches; productId must be non-null.
		if(this.purchasedItens == null)
		{
			return null;
		}
		Purchase purchase = null;
		for(int i = 0; i < this.purchasedItens.size(); i++)
		{
			if(productId.equals(this.purchasedItens.get(i).getSku()))
			{
				purchase = this.purchasedItens.get(i);
				break;
			}
		}
		
		return purchase;
	}
	
	/**
	 * Check if the provided product is canceled or not.
	 * @param productId The id of the canceled or not product.
	 */
	private boolean isCanceled(String productId)
	{		
		// The key is the product id plus a suffix, e.g. "gems100" gives "gems100Cancel". A product
		// with no stored flag reads as canceled, so restoreListener stays silent when it is
		// canceled.
		return this.sharedPreferences.getBoolean(productId + "Cancel", true);
	}
	
	/**
	 * Check if the provided product is refunded or not.
	 * @param productId The id of the refunded or not product.
	 */
	private boolean isRefunded(String productId)
	{
		// Like isCanceled, a missing flag reads as true, so an unseen refunded product fires no
		// onRefundProduct.
		return this.sharedPreferences.getBoolean(productId + "Refund", true);
	}
	
	/**
	 * Define the refund value of a provided product. 
	 * @param productId The id of the product to be refunded or not.
	 * @param refund True to Refund the product (Not refunded = false).
	 */
	private void refund(String productId, boolean refund)
	{		
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(productId + "Refund", refund);
		// commit writes synchronously on the calling thread, so the flag is stored before the next
		// restore reads it.
		editor.commit();
	}
	
	/**
	 * Define the cancel value of a provided product.
	 * @param productId The id of the product to be canceled or not.
	 * @param cancel True to cancel the product (Not canceled = false).
	 */
	private void cancel(String productId, boolean cancel)
	{
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(productId + "Cancel", cancel);
		editor.commit();
	}

	/**
	 * Test if billing is available without failing.  
	 * True when the billing is available, False in other case.
	 */
	@Override
	public boolean checkIfBillingIsAvailable() 
	{
		// Also false while any operation is running, not only when setup failed.
		if(!this.operationInProgress && this.isSetUp)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Method to be called in onActivityResult of the billing activity.
	 * @param requestCode The request code returned from onActivityResult.
	 * @param resultCode The result code returned from onActivityResult.
	 * @param data The intent data returned from onActivityResult.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Results with other request codes are ignored, so the host activity can forward every
			// result here.
			if (requestCode == PURCHASE_REQUEST_CODE)
			{
				iabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
		catch(Exception e)
		{
			this.operationInProgress = false;
			// An exception while handling the result ends the operation as a failed purchase of
			// the product last requested.
			internalBillingListener.onPurchaseFinished(this.currentProductId, PurchaseResult.FAILED);
		}
	}

	/**
	 * Returns a list with the available user purchases.
	 */
	@Override
	public List<PurchaseInfo> getPurchases() 
	{
		// Returns the live list from the last completed restore, empty until then.
		return purchasedProducts;
	}
	
	@Override
	public void onDestroy()
	{
		this.validator.stopVerifier();
		this.iabHelper.dispose();
	}

	/**
	 * Returns the PurchaseInfo of the desired productId if it's found, null in other case.
	 */
	@Override
	public PurchaseInfo getPurchase(String productId) 
	{
		PurchaseInfo toRet = null;
		for(PurchaseInfo pi : this.purchasedProducts)
		{
			// A null productId never matches, so null is returned for it.
			if(pi.getSku().equals(productId))
			{
				toRet = pi;
				break;
			}
		}
		return toRet;
	}
	
}
