/*
 * Holds four mutable string fields in a record that kotlinx.serialization can encode and decode.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class InitialResponseDataDomains(
    var audiences: String,
    var contents: String,
    var events: String,
    var localize: String
)
