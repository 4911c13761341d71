/*
 * Holds one shared VasRemoteRepository, created lazily on first access.
 */
package com.solvano.apps_android_vas.common.injections

import com.solvano.apps_android_vas.common.networking.remote.vas.VasRemoteRepository

object InjectionRepositories {

    val vasRepository: VasRemoteRepository by lazy {
        VasRemoteRepository()
    }
}
