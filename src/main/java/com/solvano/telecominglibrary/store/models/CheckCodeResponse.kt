package com.solvano.telecominglibrary.store.models

import kotlinx.serialization.Serializable

// Clase de respuesta para la comprobación de código.
@Serializable
data class CheckCodeResponse(
    val success: Int,
    val data: String? = null,
)
