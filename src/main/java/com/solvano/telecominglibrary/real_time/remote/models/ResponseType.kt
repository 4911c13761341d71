/*
 * Lists the two real-time response kinds; string() maps each to its snake_case text.
 */
package com.solvano.telecominglibrary.real_time.remote.models

enum class ResponseType {
    CHANGE_RELEASE,
    NOTIFICATION;

    fun string(): String {
        return when(this) {
            CHANGE_RELEASE -> "change_release"
            NOTIFICATION -> "notification"
        }
    }
}
