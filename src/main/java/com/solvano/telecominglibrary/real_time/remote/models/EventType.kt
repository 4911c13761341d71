/*
 * Event categories, each mapped by string() to its lowercase name.
 */
package com.solvano.telecominglibrary.real_time.remote.models

enum class EventType {
    OTHER, SCENE, ACTION;

    /**
     * The when covers every constant, so adding one fails compilation until it gets a mapping
     * here.
     */
    fun string(): String {
        return when (this) {
            OTHER -> "other"
            SCENE -> "scene"
            ACTION -> "action"
        }
    }
}
