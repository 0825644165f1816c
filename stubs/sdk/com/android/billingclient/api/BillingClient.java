// Stand-in for the Play Billing library: answers unpaid (products listed, every purchase flow cancelled, nothing owned).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports OK at once, before returning, where Play Billing connects to the store service
 * asynchronously and calls back later.
 */
public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;

    protected BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /** This store sells no subscriptions. */
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.FEATURE_NOT_SUPPORTED : BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    /** Lists every SKU asked, titled "Name (App)" as a store does. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        // Unlike Play Billing, details are made up and delivered synchronously: "gold_coins" gets
        // the title "Gold coins (" plus the app label plus ")", the SKU as its description and
        // always "$0.99".
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String name = sku.substring(0, 1).toUpperCase(Locale.ROOT) + sku.substring(1).replace('_', ' ');
            details.add(new SkuDetails(sku, name + " (" + appName + ")", sku, "$0.99"));
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("Billing", "Purchase flow for " + params.getSku() + " cancelled: this store takes no payment");
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
