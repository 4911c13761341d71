/*
 * Serializable description of the host app, which default() builds from StoreConstants and the
 * device's default locale.
 */
package com.solvano.telecominglibrary.store.models

import com.solvano.telecominglibrary.store.constants.StoreConstants
import kotlinx.serialization.Serializable
import java.util.Locale

@Serializable
data class App (
    val `package`: String,
    val shortVersion: String,
    val buildVersionNumber: String,
    val regionCode: String,
    val languageCode: String
) {
    companion object {
        /**
         * Reads the constants on each call, so they must be assigned first; VERSION_CODE 42
         * becomes buildVersionNumber "42".
         */
        fun default(): App = App(
            `package` = StoreConstants.PACKAGE_ID,
            shortVersion = StoreConstants.VERSION_NAME,
            buildVersionNumber = StoreConstants.VERSION_CODE.toString(),
            regionCode = Locale.getDefault().country,
            languageCode = Locale.getDefault().language
        )
    }
}
