// Stand-in for HuaweiApiAvailability of the Huawei Mobile Services core SDK. The device has no
// Huawei Mobile Services unless the system property hms.available is "true".
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 when the services are available, 1 (services missing) when not. */
    public int isHuaweiMobileServicesAvailable(Context context) {
        return Boolean.getBoolean("hms.available") ? 0 : 1;
    }
}
