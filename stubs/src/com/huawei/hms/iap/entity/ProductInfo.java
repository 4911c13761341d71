// Stand-in for ProductInfo of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

/**
 * Keeps only six fields, set once through a public constructor, while the SDK class has more, such
 * as the product name, currency and price type.
 */
public class ProductInfo {
    private final String productId;
    private final String price;
    private final long microsPrice;
    private final String subPeriod;
    private final String subFreeTrialPeriod;
    private final String subGroupTitle;

    public ProductInfo(String productId, String price, long microsPrice, String subPeriod,
            String subFreeTrialPeriod, String subGroupTitle) {
        this.productId = productId;
        this.price = price;
        this.microsPrice = microsPrice;
        this.subPeriod = subPeriod;
        this.subFreeTrialPeriod = subFreeTrialPeriod;
        this.subGroupTitle = subGroupTitle;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public String getSubFreeTrialPeriod() {
        return subFreeTrialPeriod;
    }

    public String getSubGroupTitle() {
        return subGroupTitle;
    }
}
