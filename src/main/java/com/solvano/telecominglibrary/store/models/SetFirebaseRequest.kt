/*
 * Serializable request body of two required strings, fbid and afid, keyed by their property names.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class SetFirebaseRequest(
    val fbid: String,
    val afid: String
)
