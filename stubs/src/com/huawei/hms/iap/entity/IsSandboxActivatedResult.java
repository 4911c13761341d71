// Stand-in for IsSandboxActivatedResult of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class IsSandboxActivatedResult extends Result {
}
