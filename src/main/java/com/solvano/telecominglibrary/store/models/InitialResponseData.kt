/*
 * Serializable holder for a response's session id, environment code, package name, update state,
 * product ids, pending purchases and optional domains.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * Only sid has a default value, so it is the only field that may be left out of the input.
 */
@Serializable
data class InitialResponseData(
    val sid: String = "",
    val uenv: Int,
    val package_name: String,
    val update_state: String,
    val product_ids: List<String>,
    val to_purchase: List<Purchase>,
    val domains: InitialResponseDataDomains?
)
