/*
 * Sends real-time analytics events (actions, scenes and other named events) through a repository,
 * and notifies listeners when a reply marks a release change. A process-wide instance from
 * getInstance holds the AF identifier, debug flag and enabled switch that configure sets. Every
 * event method reads these while building a request with default app and device data. sendRequest
 * drops requests while disabled; otherwise each reply goes to dispatchChangeRelease, which calls
 * the registered listeners in list order only for the CHANGE_RELEASE type.
 */
package com.solvano.telecominglibrary.real_time

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.solvano.telecominglibrary.real_time.remote.RealTimeRepository
import com.solvano.telecominglibrary.real_time.remote.models.EventType
import com.solvano.telecominglibrary.real_time.remote.models.RealTimePayload
import com.solvano.telecominglibrary.real_time.remote.models.RealTimeRequest
import com.solvano.telecominglibrary.real_time.remote.models.RealTimeResponse
import com.solvano.telecominglibrary.real_time.remote.models.ResponseType
import com.solvano.telecominglibrary.store.constants.StoreConstants
import com.solvano.telecominglibrary.store.models.App
import com.solvano.telecominglibrary.store.models.Device

class RealTimeManager(private val repository: RealTimeRepository) {

    /**
     * The defaults are not debug, an empty AF identifier and enabled, so events are sent even
     * before configure is called.
     */
    private var debug: Boolean = false
    private var afIdentifier: String = ""
    private var enabled: Boolean = true
    /**
     * Listeners are only read here. Callers add theirs through changeReleasePurchaseObserver, which
     * is this same list.
     */
    private val changeReleaseObservers: MutableList<((RealTimeResponse) -> Unit)> = mutableListOf()
    private val notificationPurchaseObservers: MutableLiveData<RealTimeResponse> = MutableLiveData()

    val changeReleasePurchaseObserver: MutableList<(RealTimeResponse) -> Unit>
        get() = changeReleaseObservers

    val notificationPurchaseObserver: MutableLiveData<RealTimeResponse>
        get() = notificationPurchaseObservers

    @SuppressLint("StaticFieldLeak")
    companion object {
        @Volatile
        private var instance: RealTimeManager? = null

        /**
         * Builds the shared manager with a new repository only once; the volatile field plus the
         * recheck inside the lock keep two threads from storing separate instances.
         */
        fun getInstance(): RealTimeManager {
            return instance ?: synchronized(RealTimeManager::class.java) {
                instance ?: RealTimeManager(RealTimeRepository()).also { instance = it }
            }
        }
    }

    private fun dispatchChangeRelease(response: RealTimeResponse) {
        // The btype string is compared with the CHANGE_RELEASE string, and any other reply type is
        // ignored; with an empty listener list nothing runs.
        if (response.data.btype == ResponseType.CHANGE_RELEASE.string()) {
            for (change in changeReleaseObservers) {
                change.invoke(response)
            }
        }
    }

    private fun sendRequest(request: RealTimeRequest) {
        // Sending is skipped whenever sending is disabled, whatever the identifier.
        if (!enabled) {
            return
        }
        // Only replies to requests that were actually sent can trigger listeners.
        repository.send(request) { response ->
            dispatchChangeRelease(response)
        }
    }

    /**
     * Identifier maps to action, scene to scene and card to card_id.
     */
    fun action(
        identifier: String,
        sceneIdentifier: String,
        cardIdentifier: String
    ) {
        val payload = RealTimePayload(
            action = identifier,
            scene = sceneIdentifier,
            card_id = cardIdentifier
        )
        // dev and afid are read at call time, so configure() affects only later requests.
        val request = RealTimeRequest(
            app = App.default(),
            `package` = StoreConstants.PACKAGE_ID,
            device = Device.default(false),
            dev = debug,
            afid = afIdentifier,
            payload = payload,
            event_type = EventType.ACTION.string()
        )
        sendRequest(request)
    }

    /**
     * Replaces all three settings at once, so omitting isEnabled turns sending back on even if it
     * was turned off earlier.
     */
    fun configure(afIdentifier: String, isDebug: Boolean = false, isEnabled: Boolean = true) {
        this.afIdentifier = afIdentifier
        this.debug = isDebug
        this.enabled = isEnabled
    }

    /**
     * The OTHER event_type is set on both the payload and the request.
     */
    fun other(eventName: String, metadata: String) {
        // Unlike action and scene, this payload has no scene or card, only the event name and
        // metadata as given.
        val payload = RealTimePayload(
            event_name = eventName,
            metadata = metadata,
            event_type = EventType.OTHER.string()
        )
        val request = RealTimeRequest(
            app = App.default(),
            `package` = StoreConstants.PACKAGE_ID,
            device = Device.default(false),
            dev = debug,
            afid = afIdentifier,
            payload = payload,
            event_type = EventType.OTHER.string()
        )
        sendRequest(request)
    }

    fun scene(
        identifier: String,
        cardIdentifier: String
    ) {
        // The scene identifier fills scene, with no action.
        val payload = RealTimePayload(
            scene = identifier,
            card_id = cardIdentifier
        )
        // This request has the same shape as the one in action; only the event_type and the
        // missing action in the payload differ.
        val request = RealTimeRequest(
            app = App.default(),
            `package` = StoreConstants.PACKAGE_ID,
            device = Device.default(false),
            dev = debug,
            afid = afIdentifier,
            payload = payload,
            event_type = EventType.SCENE.string()
        )
        sendRequest(request)
    }
}
