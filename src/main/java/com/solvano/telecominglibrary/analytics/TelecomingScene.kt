/*
 * Names an analytics scene; string() prefixes it, so "home" gives "scene_home".
 */
package com.solvano.telecominglibrary.analytics

interface TelecomingScene {

    val scene: String

    fun string() = "scene_$scene"
}
