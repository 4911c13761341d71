/*
 * Declares a subscription store contract: suspending calls to connect, restore, purchase and
 * check, plus plain calls that build a JSON string and read or set a ready flag.
 */
package com.solvano.telecominglibrary.store.purchases

import com.solvano.telecominglibrary.store.ui.PaymentActivity

interface PurchasesInterface {

    suspend fun startConnection()
    suspend fun restoreSubscriptionDetails(subscriptions: List<String>)
    /**
     * Takes a PaymentActivity to run the purchase and returns a Boolean result.
     */
    suspend fun purchase(
        dsnID: String,
        subscriptions: List<String>,
        identifier: String,
        activity: PaymentActivity
    ): Boolean
    suspend fun checkPurchase(dsnID: String, identifier: String): Boolean
    fun retrieveJSONToSend(identifiers: List<String>): String
    fun retrieveIdentifierOfPossiblePurchaseActive(): String
    fun isReady(): Boolean
    fun setReady(ready: Boolean)
}
