/*
 * Serializable response pairing an integer success value with its Data payload.
 */
package com.solvano.apps_android_vas.common.networking.models.vas

import kotlinx.serialization.Serializable

@Serializable
data class VasConfigurationResponse(
    val success: Int,
    val data: Data
)
