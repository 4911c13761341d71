// Stand-in for PurchaseHistoryRecord of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
