/*
 * Declares in-app purchases. Listeners are set through setters that return the instance so calls
 * can be chained. Purchase, consume and product queries report their results through those
 * listeners rather than through return values.
 */
package com.jaldevik.dwf.utils;

import java.util.List;

public interface InAppPurchase {

    /**
     * Result of a purchase, identified by sku and purchase token.
     */
    public static class PurchaseOrder {
        public String sku;
        public String purchaseToken;
    }

    public static class Product {
        public String sku;
        public String price;
        public String name;
        public String description;
        public boolean isRewardedVideoPurchasable;
    }

    public interface PurchaseListener {
        void onPurchaseResult(PurchaseOrder order);
    }

    public interface ConsumeListener {
        void onConsumeResult(String purchaseToken);
    }

    public interface ProductsListener {
        void onProducts(List<Product> products);
    }

    InAppPurchase setPurchaseListener(PurchaseListener listener);

    InAppPurchase setConsumeListener(ConsumeListener listener);

    InAppPurchase setProductsListener(ProductsListener listener);

    /**
     * Returns the instance so the call can follow the setters in one chain.
     */
    InAppPurchase initiatePurchase(String sku);

    InAppPurchase consumeProduct(String sku);

    void getProducts();
}
