// Stand-in for IsSandboxActivatedReq of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedReq {
}
