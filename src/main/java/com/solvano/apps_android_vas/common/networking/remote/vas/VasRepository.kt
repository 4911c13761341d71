package com.solvano.apps_android_vas.common.networking.remote.vas

interface VasRepository {

    /**
     * Tells whether the configuration was fetched and stored.
     */
    interface ConfigurationFetched {
        fun onCompleted()
        fun onError()
    }

    fun fetchConfiguration(callback: ConfigurationFetched)
}
