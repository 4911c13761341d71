/*
 * Holds currency, language and region codes in an immutable record that kotlinx.serialization can
 * encode.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class Locale(
    val currencyCode: String,
    val currencySymbol: String,
    val languageCode: String,
    val regionCode: String
)
