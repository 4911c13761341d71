package com.solvano.apps_android_vas.scenes.splash

/**
 * FORCE, WEAK and NONE come from the version check. SUCCESS and ERROR come from the remote
 * configuration.
 */
enum class SplashState {
    // NONE IS DEFAULT CASE (User don't have to update)
    NONE, FORCE, WEAK, SUCCESS, ERROR
}
