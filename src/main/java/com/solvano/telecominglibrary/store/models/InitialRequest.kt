/*
 * Serializable request payload carrying app, device, package and first-open details.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * Only campaign is mutable and optional, defaulting to null.
 */
@Serializable
data class InitialRequest(
    val app: App,
    val `package`: String,
    val device: Device,
    val dev: Boolean,
    var campaign: Map<String, String>? = null,
    val afid: String,
    val isFirstOpen: Boolean
)
