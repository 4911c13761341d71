// Stand-in for SkuDetails of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only its own package can build it, from a parsed JSON object; the library's SkuDetails has a
 * public constructor that takes a JSON string.
 */
public class SkuDetails {
    private final String sku;
    final String type;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    /** Built from one entry of billing_catalog.json. */
    SkuDetails(JSONObject json) throws JSONException {
        sku = json.getString("productId");
        type = json.getString("type");
        title = json.getString("title");
        price = json.getString("price");
        priceAmountMicros = json.getLong("price_amount_micros");
        priceCurrencyCode = json.getString("price_currency_code");
        subscriptionPeriod = json.optString("subscriptionPeriod");
        freeTrialPeriod = json.optString("freeTrialPeriod");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
