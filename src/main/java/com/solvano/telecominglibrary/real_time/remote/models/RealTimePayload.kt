/*
 * Carries a real-time event payload as six optional strings that kotlinx.serialization can encode
 * and decode.
 */
package com.solvano.telecominglibrary.real_time.remote.models

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and any field missing from the input decodes as
 * null.
 */
@Serializable
data class RealTimePayload(
    val action: String? = null,
    val scene: String? = null,
    val card_id: String? = null,
    val event_name: String? = null,
    val metadata: String? = null,
    val event_type: String? = null
)
