// Stand-in for Purchase of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always false here, even after acknowledgePurchase, unlike the library, which reports the
     * purchase's real acknowledgement state.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
