/*
 * Starts two checks, a store version check and a remote configuration fetch, and merges their
 * states with the splash video's end into one LiveData of Alert. Each check posts a SplashState
 * into its own MutableLiveData. zippedFetches maps the combined values to null when the version
 * state is NONE and the configuration is SUCCESS; otherwise it maps them to a weak, force or error
 * alert. Each alert's action feeds back into the sources: it retries both fetches, posts NONE, or
 * reruns the version check.
 */
package com.solvano.apps_android_vas.scenes.splash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solvano.apps_android_vas.R
import com.solvano.apps_android_vas.VasApp
import com.solvano.apps_android_vas.common.extensions.zip3
import com.solvano.apps_android_vas.common.networking.remote.vas.VasRemoteRepository
import com.solvano.apps_android_vas.common.networking.remote.vas.VasRepository
import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.common.Alert
import com.solvano.telecominglibrary.store.manager.StoreManager

class SplashViewModel(app: Application, private val vasRepository: VasRemoteRepository): AndroidViewModel(app) {

    // PRIVATES
    private val storeManager by lazy {
        StoreManager.getInstance(app)
    }
    /**
     * Latest version-check result; the weak and force dialog actions also write into it.
     */
    private val initConfiguration = MutableLiveData<SplashState>()
    /**
     * Latest remote configuration result, either SUCCESS or ERROR.
     */
    private val vasConfiguration = MutableLiveData<SplashState>()

    // OUTLETS
    val videoHasEnded = MutableLiveData<Boolean>()

    ////////////////////
    // CYCLE OF LIFE //
    //////////////////

    fun onResume() {
        fetchConfigurations()
    }


    /////////////
    // ACTIONS //
    /////////////
    private fun fetchConfigurations() {
        fetchVasConfiguration()
        fetchInitConfiguration()
    }

    /**
     * Branch order matters: WEAK and FORCE take priority over a failed configuration, so initState
     * WEAK with vasState ERROR still gives the weak alert. initState NONE with vasState ERROR, or
     * initState ERROR, falls through to the error alert. The videoHasEnded value is ignored by the
     * mapping.
     */
    fun zippedFetches(): LiveData<Alert?>
        = zip3(initConfiguration, vasConfiguration, videoHasEnded) { initState, vasState, _ ->
            if (initState == SplashState.NONE && vasState == SplashState.SUCCESS) { null }
            else if (initState == SplashState.WEAK) { weakDialog() }
            else if (initState == SplashState.FORCE) { forceDialog() }
            else { errorDialog() }
        }

    /////////////
    // PRIVATE //
    /////////////
    private fun fetchInitConfiguration() = InitConfigurationTask().run()

    /**
     * postValue lets the repository callbacks run on any thread.
     */
    private fun fetchVasConfiguration() = vasRepository.fetchConfiguration(object: VasRepository.ConfigurationFetched {
        override fun onCompleted() {
            vasConfiguration.postValue(SplashState.SUCCESS)
        }
        override fun onError() {
            vasConfiguration.postValue(SplashState.ERROR)
        }
    })

    /////////////
    // COMMON //
    ///////////
    private inner class InitConfigurationTask: Runnable {

        override fun run() {
            // Calls StoreManager with the analytics app UID; each VersionState maps to the
            // SplashState of the same name, and a failed result becomes ERROR.
            storeManager.initialize(TelecomingAnalytics.appUID,false, "") {
                it.onSuccess {(versionState, _) ->
                    when (versionState) {
                        StoreManager.VersionState.FORCE -> initConfiguration.postValue(SplashState.FORCE)
                        StoreManager.VersionState.WEAK -> initConfiguration.postValue(SplashState.WEAK)
                        StoreManager.VersionState.NONE -> initConfiguration.postValue(SplashState.NONE)
                    }
                }
                it.onFailure {
                    initConfiguration.postValue(SplashState.ERROR)
                }
            }
        }
    }

    ///////////////
    // DIALOGS //
    /////////////
    private fun errorDialog(): Alert {
        // Its action restarts both fetches, so zippedFetches receives a fresh pair of states.
        val title = getApplication<VasApp>().getString(R.string.error_title)
        val subtitle = getApplication<VasApp>().getString(R.string.error_subtitle)
        val retry = getApplication<VasApp>().getString(R.string.error_retry)

        return Alert(title, subtitle, retry, action = {
            fetchConfigurations()
        })
    }

    private fun weakDialog(): Alert {
        val title = getApplication<VasApp>().getString(R.string.splash_alert_title_weak)
        val subtitle = getApplication<VasApp>().getString(R.string.splash_alert_subtitle_weak)
        val retry = getApplication<VasApp>().getString(R.string.splash_alert_accept_weak)

        // Accepting the weak notice posts NONE; with a SUCCESS configuration the mapping then
        // yields null and the activity moves on to HomeActivity.
        return Alert(title, subtitle, retry, action = {
            initConfiguration.postValue(SplashState.NONE)
        })
    }

    private fun forceDialog(): Alert {
        val title = getApplication<VasApp>().getString(R.string.splash_alert_title_force)
        val subtitle = getApplication<VasApp>().getString(R.string.splash_alert_subtitle_force)
        val retry = getApplication<VasApp>().getString(R.string.splash_alert_accept_force)

        // Runs the version check again, and zippedFetches maps the new state.
        return Alert(title, subtitle, retry, action = {
            fetchInitConfiguration()
        })
    }
}
