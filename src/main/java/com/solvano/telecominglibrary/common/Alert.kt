package com.solvano.telecominglibrary.common

/**
 * Texts of a dialog and the action its button runs.
 */
class Alert(
    val title: String,
    val message: String,
    val titleButton: String,
    val action: (Boolean) -> Unit
)
