/*
 * Serializable model with a single redirect string, nested in Data.
 */
package com.solvano.apps_android_vas.common.networking.models.vas

import kotlinx.serialization.Serializable

@Serializable
data class Action(
    val redirect: String
)
