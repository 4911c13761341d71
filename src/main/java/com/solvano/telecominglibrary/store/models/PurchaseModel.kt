/*
 * Plain immutable holder for one purchase's identifiers, token, price and currency code.
 */
package com.solvano.telecominglibrary.store.models

class PurchaseModel(
    val subscriptionIdentifier: String,
    val identifier: String,
    val purchaseToken: String,
    val price: Long,
    val currencyCode: String
)
