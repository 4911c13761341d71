/*
 * Holds one subscription status record: active flags, date strings, product and environment
 * values, plus optional website details.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * When decoding, the fields defaulting to null may be omitted, while every other field is
 * required.
 */
@Serializable
data class Data(
    val subscription_active: Boolean,
    val next_check: String,
    val start_date: String,
    val expiryTimeMillis: String? = null,
    val product_id: String,
    val environment: Int,
    val website: WebsiteInfo? = null,
    val code: String? = null,
    val premium_active: Boolean
)
