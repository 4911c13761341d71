// Stand-in for AcknowledgePurchaseResponseListener of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
