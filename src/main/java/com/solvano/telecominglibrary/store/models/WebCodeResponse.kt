/*
 * Serializable response holding a query and a code string, each of which may be null.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class WebCodeResponse(
    val query: String?,
    val code: String?,
)
