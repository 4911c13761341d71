/*
 * Holds the real-time request body serialized by kotlinx.serialization, bundling app, device,
 * payload and event type.
 */
package com.solvano.telecominglibrary.real_time.remote.models

import com.solvano.telecominglibrary.store.models.App
import com.solvano.telecominglibrary.store.models.Device
import kotlinx.serialization.Serializable

@Serializable
data class RealTimeRequest(
    val app: App,
    val `package`: String,
    val device: Device,
    val dev: Boolean,
    val afid: String,
    val payload: RealTimePayload,
    val event_type: String
)
