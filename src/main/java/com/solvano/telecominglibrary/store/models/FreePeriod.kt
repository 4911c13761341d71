/*
 * Holds a free period as a count of units plus an integer unit code, serializable with
 * kotlinx.serialization.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class FreePeriod(
    val numberOfUnits: Int,
    val unit: Int
)
