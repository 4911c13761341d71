/*
 * Serializable response pairing an integer success code with its data payload, both mutable.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class InitialResponse(
    var success: Int,
    var data: InitialResponseData
)
