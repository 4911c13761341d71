package com.solvano.telecominglibrary.extensions

import android.net.Uri

/**
 * The value of the query parameter name in this URL, or "" when it is absent.
 */
fun String.retrieveQueryParameter(name: String): String = Uri.parse(this).getQueryParameter(name) ?: ""

@JvmName("retrieveQueryParameterOf")
fun retrieveQueryParameter(url: String, name: String): String = url.retrieveQueryParameter(name)
