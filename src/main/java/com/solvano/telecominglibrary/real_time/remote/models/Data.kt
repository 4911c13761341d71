/*
 * Serializable payload pairing a type label with a list of purchases.
 */
package com.solvano.telecominglibrary.real_time.remote.models

import com.solvano.telecominglibrary.store.models.Purchase
import kotlinx.serialization.Serializable

@Serializable
data class Data(
    val btype: String,
    val bdata: List<Purchase>
)
