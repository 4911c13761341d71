/*
 * Serializable reply carrying a query and an id, either of which may be null.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class WebSubscriptionResponse(
    val query: String?,
    val id: String?
)
