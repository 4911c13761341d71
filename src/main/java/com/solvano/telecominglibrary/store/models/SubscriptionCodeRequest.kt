/*
 * Serializable request body pairing a code, source and type with nested Device and App objects,
 * which must themselves be serializable.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionCodeRequest(
    val device: Device,
    val code: String,
    val source: String,
    val app: App,
    val afid: String,
    val dev: Boolean,
    val type: String,
    val website_id: String,
    val dsn_id: String
)
