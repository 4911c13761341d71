// Stand-in for Iap of the Huawei In-App Purchases SDK.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Context;

public class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
