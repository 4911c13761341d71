// Stand-in for Status of the Huawei Mobile Services core SDK. No status here carries a
// resolution, so no payment screen is ever shown.
package com.huawei.hms.support.api.client;

import android.app.Activity;

public class Status {
    public boolean hasResolution() {
        return false;
    }

    /** Without a resolution there is nothing to start. */
    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
