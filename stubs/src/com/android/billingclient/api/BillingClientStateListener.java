// Stand-in for BillingClientStateListener of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
