/*
 * Holds one log entry as a serializable record, pairing caller-supplied code location, entity and
 * error fields with app, locale and device values taken from defaults.
 */
package com.solvano.telecominglibrary.logs.models

import android.os.Build
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated at each construction, so app_datetime is that moment's epoch milliseconds
 * as text; device_system_version holds the SDK level number and device_system_name the release
 * string.
 */
@Serializable
data class TelecomingLoggerBody(
    val user_id: String,
    val app_version: String = "com.example.vpn",
    val app_build: String = "com.example.vpn",
    val app_lang: String = Locale.getDefault().language,
    val app_datetime: String = System.currentTimeMillis().toString(),
    val device_lang: String = Locale.getDefault().language,
    val code_filename: String,
    val code_function: String,
    val code_linenum: String,
    val device_system_version: String = Build.VERSION.SDK_INT.toString(),
    val device_system_name: String = Build.VERSION.RELEASE,
    val device_model: String = Build.MODEL,
    val device_name: String = "",
    val entity_type: String,
    val entity_id: String,
    val payload: String,
    val error_id: String,
    val error_desc: String
)
