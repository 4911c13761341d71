/*
 * Decodes a real-time response into an integer success value and its Data.
 */
package com.solvano.telecominglibrary.real_time.remote.models

import kotlinx.serialization.Serializable

@Serializable
data class RealTimeResponse(
    val success: Int,
    val data: Data
)
