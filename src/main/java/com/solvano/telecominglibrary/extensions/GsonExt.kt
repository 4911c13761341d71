package com.solvano.telecominglibrary.extensions

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * Like fromJson, but gives null for JSON that cannot be read as type.
 */
fun <T> Gson.fromJSON(json: String, type: Class<T>): T? = try {
    fromJson(json, type)
} catch (e: JsonParseException) {
    null
}
