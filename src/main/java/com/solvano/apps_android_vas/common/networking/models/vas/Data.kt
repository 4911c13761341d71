/*
 * Serializable configuration payload; unlogged_action and cfg_sessionid may be null, and
 * cfg_sessionid can be reassigned after decoding.
 */
package com.solvano.apps_android_vas.common.networking.models.vas

import com.solvano.telecominglibrary.store.models.WebsiteInfo
import kotlinx.serialization.Serializable

@Serializable
data class Data(
    val unlogged_action: Action?,
    val website_info: WebsiteInfo,
    val payment: Payment,
    val blacklist: List<String>,
    var cfg_sessionid: String?
)
