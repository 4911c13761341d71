// Stand-in for PurchasesUpdatedListener of the Google Play Billing Library 3.x.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
