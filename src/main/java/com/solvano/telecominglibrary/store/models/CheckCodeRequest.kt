/*
 * Serializable request that pairs a service name with the code to check.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckCodeRequest(
    val service: String,
    val code: String
)
