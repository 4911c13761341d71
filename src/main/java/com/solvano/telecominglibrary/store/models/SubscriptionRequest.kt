/*
 * Describes one subscription request as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case ones included, become the serialized keys, so renaming a property
 * changes the encoded field.
 */
@Serializable
data class SubscriptionRequest(
    val device: Device,
    val receipt: String,
    val source: String,
    val app: App,
    val price: Price,
    val subsid: String,
    val subscription_id: String,
    val afid: String,
    val dev: Boolean,
    val type: String,
    val website_id: String,
    val dsn_id: String
)
