/*
 * Serializable response pairing an integer success value with a required Data payload.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    val success: Int,
    val data: Data,
)
