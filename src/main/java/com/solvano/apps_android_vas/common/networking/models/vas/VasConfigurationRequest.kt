/*
 * Serializable request model carrying a single domain string.
 */
package com.solvano.apps_android_vas.common.networking.models.vas

import kotlinx.serialization.Serializable

@Serializable
data class VasConfigurationRequest(
    val domain: String
)
