/*
 * Serializable payment settings: an integer active value and a card string.
 */
package com.solvano.apps_android_vas.common.networking.models.vas

import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val active: Int,
    val payment_card: String
)
