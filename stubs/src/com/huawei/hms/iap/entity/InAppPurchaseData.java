// Stand-in for InAppPurchaseData of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses only these five keys from the purchase JSON, while the SDK class exposes many more
 * fields, such as the order ID and purchase state.
 */
public class InAppPurchaseData {
    private final String subscriptionId;
    private final String productId;
    private final String purchaseToken;
    private final long price;
    private final String currency;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        subscriptionId = data.optString("subscriptionId");
        productId = data.optString("productId");
        purchaseToken = data.optString("purchaseToken");
        price = data.optLong("price");
        currency = data.optString("currency");
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
