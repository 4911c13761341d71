// Stand-in for OrderStatusCode of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap.entity;

public final class OrderStatusCode {
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;

    private OrderStatusCode() {
    }
}
