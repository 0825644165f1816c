/*
 * Wraps the Play Billing client to list the in-app products, track which ones the player owns,
 * start purchases and consume them. Every billing call goes through executeServiceRequest, which
 * runs the call at once when connected and otherwise connects first. Owned purchases are kept in
 * mPurchases and fetched details in mSkuDetails, and owned products are filtered out before
 * ProductsListeners see them. Queried and pushed purchases both reach every PurchaseListener
 * through onPurchasesUpdated. A successful consume refreshes purchases and then notifies
 * ConsumeListeners.
 */
package com.jaldevik.dwf;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.InAppPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidInAppPurchase implements PurchasesUpdatedListener, InAppPurchase {
	private boolean mIsServiceConnected;
	private AndroidApplication app;

	/**
	 * Holds the last setup response code, recorded whether setup succeeded or not.
	 */
	private int mBillingClientResponseCode;

	private final List<Purchase> mPurchases = new ArrayList<>();
	private final List<SkuDetails> mSkuDetails = new ArrayList<>();

	private static String TAG = "IAP";

	/**
	 * Product IDs requested from the store; getIsRewardedVideoPurchasable checks for the first one
	 * by name.
	 */
	private final String[] SKUS = {
			"points_x2",
			"points_x2_long",
			"disable_ads"
	};
	private List<ProductsListener> productsListeners = new ArrayList<>();
	private List<PurchaseListener> purchaseListeners = new ArrayList<>();
	private List<ConsumeListener> consumeListeners = new ArrayList<>();
	private BillingClient billingClient;

	public AndroidInAppPurchase(AndroidApplication app) {
		this.app = app;
		// Registers this object with the billing client, which then reports finished purchase
		// flows to onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(app).setListener(this).build();
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				// Waits one second after a successful setup before loading purchases and products.
				// The Handler binds to the looper of the thread that delivers the setup callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						queryPurchases();
						queryProductDetails();
					}
				}, 1000);
			}
		});
	}

	private void executeServiceRequest(Runnable runnable) {
		// Reconnects at most once per request: the runnable runs only if the new setup returns OK,
		// and otherwise it is dropped.
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			startServiceConnection(runnable);
		}
	}

	private void startServiceConnection(final Runnable executeOnSuccess) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

				if (billingResponseCode == BillingClient.BillingResponse.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				mBillingClientResponseCode = billingResponseCode;
			}

			@Override
			public void onBillingServiceDisconnected() {
				// After a disconnect, the next request goes through startServiceConnection again.
				mIsServiceConnected = false;
			}
		});
	}

	/**
	 * Handle a result from querying of purchases and report an updated list to the UI.
	 */
	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
			Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
					+ ") was bad - quitting");
			return;
		}

		Log.d(TAG, "Query inventory was successful. Here are the current unconsumed purchases");
		for (Purchase p : result.getPurchasesList()) {
			Log.d(TAG, p.getSku());
		}

		// Clearing first makes the owned list mirror this query. onPurchasesUpdated then refills
		// it and reports every owned item to the listeners, not only new ones.
		mPurchases.clear();
		onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
	}

	/**
	 * Query purchases across various use cases and deliver the result in a formalized way through
	 * a listener
	 */
	public void queryPurchases() {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();

				// Synchronous query of the in-app purchases the store has cached on the device.
				Purchase.PurchasesResult inAppPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

				Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime)
						+ "ms");
				// If there are subscriptions supported, we add subscription rows as well
				if (areSubscriptionsSupported()) {
					Purchase.PurchasesResult subscriptionResult
							= billingClient.queryPurchases(BillingClient.SkuType.SUBS);
					Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
							+ (System.currentTimeMillis() - startTime) + "ms");

					if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
						// Subscription purchases are appended to the in-app list, so a single list
						// reaches onQueryPurchasesFinished.
						inAppPurchases.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
					} else {
						Log.e(TAG, "Got an error response trying to query subscription purchases");
					}
				} else if (inAppPurchases.getResponseCode() == BillingClient.BillingResponse.OK) {
					Log.i(TAG, "Skipped subscription purchases query since they are not supported");
				} else {
					Log.w(TAG, "queryPurchases() got an error response code: " +
							inAppPurchases.getResponseCode());
				}
				// A failed in-app query is passed on as well; onQueryPurchasesFinished then
				// returns without touching mPurchases.
				onQueryPurchasesFinished(inAppPurchases);
			}
		});
	}

	/**
	 * Check if subscriptions are supported for current client
	 * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
	 * </p>
	 */
	public boolean areSubscriptionsSupported() {
		int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if (responseCode != BillingClient.BillingResponse.OK) {
			Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
		}
		return responseCode == BillingClient.BillingResponse.OK;
	}

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		// A null list is dropped, and non-OK codes, such as a cancelled flow, notify nobody.
		if (purchases == null) return;
		if (responseCode == BillingClient.BillingResponse.OK) {
			// Appends to the list; only onQueryPurchasesFinished clears it, so a purchase pushed
			// here counts as owned until the next query.
			mPurchases.addAll(purchases);
			for (Purchase purchase : purchases) {
				Log.d(TAG, "Purchase : " + purchase.getSku());
			}
			// Each listener gets one PurchaseOrder per purchase, so two listeners and three
			// purchases give six callbacks.
			for (PurchaseListener purchaseListener : purchaseListeners) {
				for (Purchase purchase : purchases) {
					PurchaseOrder purchaseOrder = new PurchaseOrder();
					purchaseOrder.purchaseToken = purchase.getPurchaseToken();
					purchaseOrder.sku = purchase.getSku();
					purchaseListener.onPurchaseResult(purchaseOrder);
				}
			}
		}
	}

	private void queryProductDetails() {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
				builder.setSkusList(Arrays.asList(SKUS));
				builder.setType(BillingClient.SkuType.INAPP);
				billingClient.querySkuDetailsAsync(builder.build(),
						new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(int responseCode,
															 List<SkuDetails> skuDetailsList) {
								if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
									// Process the result.
									// Note: Product IDs present in the request, but not found on the server,
									// are not returned in the result.
									mSkuDetails.clear();
									mSkuDetails.addAll(skuDetailsList);
									for (SkuDetails skuDetails : skuDetailsList) {
										Log.d(TAG, "Received IAP product : " + skuDetails.getSku());
									}

									for (ProductsListener productsListener : productsListeners) {
										// Listeners receive only the products not owned according
										// to mPurchases at this moment.
										productsListener.onProducts(skuDetailsListToProductsList(getAvailableToPurchaseSkuList()));
									}
								}
							}
						});
			}
		});
	}

	/**
	 * Keeps the details whose SKU matches no owned purchase. For example, if disable_ads is owned,
	 * only points_x2 and points_x2_long remain.
	 */
	private List<SkuDetails> getAvailableToPurchaseSkuList() {
		List<SkuDetails> availableSkuDetails = new ArrayList<>();
		for (SkuDetails skuDetail : mSkuDetails) {
			boolean purchased = false;
			for (Purchase purchase : mPurchases) {
				if (skuDetail.getSku().equals(purchase.getSku())) {
					purchased = true;
					break;
				}
			}
			if (!purchased) {
				availableSkuDetails.add(skuDetail);
			}
		}
		return availableSkuDetails;
	}

	@Override
	public void getProducts() {
		// Cached details are reused. With no details yet, a fresh query delivers them to the
		// listeners when it returns. With details cached but no listeners, nothing happens.
		if (mSkuDetails.size() > 0) {
			if (productsListeners.size() > 0) {
				for (ProductsListener productsListener : productsListeners) {
					productsListener.onProducts(skuDetailsListToProductsList(getAvailableToPurchaseSkuList()));
				}
			}
		} else {
			queryProductDetails();
		}
	}

	@Override
	public AndroidInAppPurchase initiatePurchase(final String sku) {
		// The outcome does not come back here; the billing client reports it later through
		// onPurchasesUpdated.
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				int responseCode = billingClient.launchBillingFlow(app,
						BillingFlowParams.newBuilder()
								.setSku(sku)
								.setType(BillingClient.SkuType.INAPP)
								.build());
				Log.d(TAG, "launchBillingFlow response : " + responseCode);
			}
		});
		return this;
	}

	@Override
	public AndroidInAppPurchase setPurchaseListener(PurchaseListener purchaseListener) {
		// When already connected, the query runs and notifies listeners synchronously, before this
		// listener is added.
		queryPurchases();
		purchaseListeners.add(purchaseListener);
		return this;
	}

	@Override
	public InAppPurchase setConsumeListener(ConsumeListener listener) {
		consumeListeners.add(listener);
		return this;
	}

	@Override
	public InAppPurchase setProductsListener(ProductsListener productsListener) {
		productsListeners.add(productsListener);
		return this;
	}

	@Override
	public InAppPurchase consumeProduct(final String purchaseToken) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(int responseCode, String outToken) {
						if (responseCode == BillingClient.BillingResponse.OK) {
							// Re-querying rebuilds mPurchases from the store, so a consumed SKU
							// shows as available again.
							queryPurchases();
							Log.d(TAG, "Product consumed");
							for (ConsumeListener consumeListener : consumeListeners) {
								consumeListener.onConsumeResult(outToken);
							}
						}
					}
				});
			}
		});
		return this;
	}

	private List<Product> skuDetailsListToProductsList(List<SkuDetails> skuDetailsList) {
		List<Product> productList = new ArrayList<>();
		for (SkuDetails skuDetails : skuDetailsList) {
			Product product = new Product();
			product.sku = skuDetails.getSku();
			// Drops everything from the first '(' on. For example, 'Double points (My App)'
			// becomes 'Double points ' with its trailing space; a title with no '(' is kept whole.
			product.name = skuDetails.getTitle().split("\\(")[0];
			product.description = skuDetails.getDescription();
			product.price = skuDetails.getPrice();
			product.isRewardedVideoPurchasable = getIsRewardedVideoPurchasable(skuDetails);
			productList.add(product);
		}
		return productList;
	}

	private boolean getIsRewardedVideoPurchasable(SkuDetails skuDetails) {
		// Only points_x2 is marked as purchasable with a rewarded video.
		return skuDetails.getSku().equals("points_x2");
	}

}
