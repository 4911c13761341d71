/*
 * Converts a Play Billing SkuDetails into a serializable WebSubscription. Builder.get uses the two
 * extension functions below to turn ISO 8601 period strings into unit codes 0 to 3 (day, week,
 * month, year), and copies price, SKU and title straight across.
 */
package com.solvano.telecominglibrary.store.models

import com.android.billingclient.api.SkuDetails
import kotlinx.serialization.Serializable

@Serializable
data class WebSubscription(
    val subscriptionPeriod: Int,
    val freePeriod: FreePeriod,
    val price: Long,
    val productIdentifier: String,
    val localizedTitle: String,
    val localizedPrice: String
) {
    class Builder {
        /**
         * price gets priceAmountMicros, counted in millionths of the currency unit, while
         * localizedPrice gets the formatted display string.
         */
        fun get(details: SkuDetails) : WebSubscription {
            return WebSubscription(
                details.subscriptionPeriod(),
                details.freeSubscriptionPeriod(),
                details.priceAmountMicros,
                details.sku,
                details.title,
                details.price
            )
        }
    }
}

// Parses an ISO 8601 trial period such as "P3D" into its leading digit and unit
fun SkuDetails.freeSubscriptionPeriod() : FreePeriod {
    val freeTrialPeriod: String = this.freeTrialPeriod
    val freePeroid = freeTrialPeriod.removePrefix("P")
    val freeUnit = freePeroid.lastOrNull() ?: 'x'
    var unit = 0
    // An empty string or an unmatched final letter leaves unit at 0, the same code as a day.
    when (freeUnit) {
        'D' -> unit = 0 // day
        'W' -> unit = 1 // week
        'M' -> unit = 2 // month
        'Y' -> unit = 3 // year
    }
    // For example, "P3D" gives numberOfUnits 3, and an empty period gives 0.
    val value =  freePeroid.firstOrNull()?.toString()?.toInt() ?: 0
    return FreePeriod(numberOfUnits = value, unit = unit)
}


/**
 * Reads only the trailing unit letter, so "P1M" returns 2. An empty or unmatched period returns 0.
 */
fun SkuDetails.subscriptionPeriod() : Int {
    val subscriptionPeroid = subscriptionPeriod
    val unit = subscriptionPeroid.lastOrNull() ?: 'x'
    var value = 0
    when (unit) {
        'D' -> value = 0 // day
        'W' -> value = 1 // week
        'M' -> value = 2 // month
        'Y' -> value = 3 // year
    }
    return value
}
