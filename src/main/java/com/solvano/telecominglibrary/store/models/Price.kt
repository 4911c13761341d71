/*
 * Holds a price as a Long value with its Locale.
 */
package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

/**
 * Serializing requires Locale to be serializable as well.
 */
@Serializable
data class Price(val value: Long, val locale: Locale)
