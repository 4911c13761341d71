// Stand-in for PurchaseIntentResult of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class PurchaseIntentResult extends Result {
}
