/*
 * True only when the billing result is non-null and its response code is OK.
 */
package com.solvano.telecominglibrary.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

fun isSuccessful(billingResult: BillingResult?): Boolean =
    billingResult?.responseCode == BillingClient.BillingResponseCode.OK
