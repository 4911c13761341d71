/*
 * Names an analytics action; string() prefixes it, so "tap" gives "action_tap".
 */
package com.solvano.telecominglibrary.analytics

interface TelecomingAction {

    val action: String

    fun string() = "action_$action"
}
