package com.solvano.telecominglibrary.store.models

import android.bluetooth.BluetoothAdapter
import android.os.Build
import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
data class Device (
    val systemVersion: String,
    val systemName: String,
    val model: String,
    val languageCode: String,
    val name: String
) {
    companion object {
        fun default(isHMS: Boolean): Device {
            // Release string and API level joined by a space, e.g. "14" and 34 give "14 34".
            val systemVersion = Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT.toString()
            // isHMS switches the reported system name from "android" to "huawei".
            val systemName = if (isHMS) "huawei" else "android"
            val model = Build.MANUFACTURER + " " + Build.MODEL
            val languageCode = Locale.getDefault().language
            // The device name is read from the default Bluetooth adapter; it is empty without an
            // adapter, a name or the permission to read it.
            val name = try { BluetoothAdapter.getDefaultAdapter()?.name ?: "" } catch (e: SecurityException) { "" }
            return Device(systemVersion, systemName, model, languageCode, name)
        }
    }
}
