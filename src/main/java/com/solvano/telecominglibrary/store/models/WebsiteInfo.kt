/*
 * Serializable record of login, pass and website_id, each a required non-null string.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class WebsiteInfo(
    val login: String,
    val pass: String,
    val website_id: String
)
