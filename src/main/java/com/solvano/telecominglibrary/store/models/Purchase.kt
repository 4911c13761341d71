/*
 * Serializable purchase setup: product ids, media links, and Transition arrays for actions and
 * scenes; campaign may be absent when decoding.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * Generated equals compares the Array fields by reference, not content.
 */
@Serializable
data class Purchase(
    val product_id: Array<String>,
    var url: String,
    val video: String,
    val campaign: String = "",
    val onboarding: String,
    val video_onboarding: Array<String>,
    val actions: Array<Transition>,
    val scenes: Array<Transition>
)
