/*
 * Defines the contract a payment backend implements: callers drive it with connect,
 * queryPurchases, purchaseProduct or subscribeProduct and consumeProduct, and it reports every
 * outcome later through a BillingCallback rather than through return values. PurchaseItem is the
 * immutable record handed back on success, pairing a store label, SKU and token with the store's
 * own purchase object.
 */
package com.talrivex.xcodedevelopers.Billing;

import android.content.Intent;

import java.util.List;

public interface BillingProvider {
    class PurchaseItem {
        private final String store;
        private final String sku;
        private final String token;
        /**
         * Held as Object so each implementation can attach its own purchase type; it may be null,
         * as DirectBillingProvider passes null.
         */
        private final Object rawPurchase;

        public PurchaseItem(String store, String sku, String token, Object rawPurchase) {
            this.store = store;
            this.sku = sku;
            this.token = token;
            this.rawPurchase = rawPurchase;
        }

        public String getStore() {
            return store;
        }

        public String getSku() {
            return sku;
        }

        public String getToken() {
            return token;
        }

        public Object getRawPurchase() {
            return rawPurchase;
        }
    }

    interface BillingCallback {
        void onConnected();

        void onDisconnected();

        void onConnectionFailed(String reason);

        void onPurchasesLoaded(List<PurchaseItem> purchases);

        void onPurchaseSucceeded(PurchaseItem purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(String reason);

        void onConsumeSucceeded();

        void onConsumeFailed(String reason);
    }

    void connect();

    void disconnect();

    void queryPurchases();

    void purchaseProduct(String sku);

    void subscribeProduct(String sku);

    void consumeProduct(PurchaseItem purchase);

    /** Handle activity results for direct-payment flows. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
