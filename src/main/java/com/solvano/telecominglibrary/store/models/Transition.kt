/*
 * Serializable entry with a string identifier and an integer mandatory field.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

@Serializable
data class Transition(
    val identifier: String,
    val mandatory: Int,
)
