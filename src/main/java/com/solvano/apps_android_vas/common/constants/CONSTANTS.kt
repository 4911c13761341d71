/*
 * Process-wide mutable holders for a configuration response and an endpoint string.
 */
package com.solvano.apps_android_vas.common.constants

import com.solvano.apps_android_vas.common.networking.models.vas.VasConfigurationResponse

object CONSTANTS {
    var MODEL: VasConfigurationResponse? = null
    var ENDPOINT: String = ""
}
