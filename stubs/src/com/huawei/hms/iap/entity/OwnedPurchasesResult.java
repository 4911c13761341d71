// Stand-in for OwnedPurchasesResult of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import java.util.List;

/**
 * Holds only the purchase data list, while the SDK result also carries signatures and a
 * continuation token.
 */
public class OwnedPurchasesResult extends Result {
    private final List<String> inAppPurchaseDataList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }
}
