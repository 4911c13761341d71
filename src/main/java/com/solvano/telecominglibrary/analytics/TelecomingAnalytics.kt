/*
 * Sends scene and action events to both AppsFlyer and Firebase Analytics from one shared object.
 * initialize must run first: it stores the Application both SDKs use and starts AppsFlyer with its
 * own user ID as the customer ID. Each track call logs one event per SDK under the prefixed name
 * from string().
 */
package com.solvano.telecominglibrary.analytics

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.solvano.telecominglibrary.logs.Logger
import com.google.firebase.analytics.FirebaseAnalytics

@SuppressLint("MissingPermission")
object TelecomingAnalytics : AppsFlyerConversionListener {

    /**
     * Holds a bare Application() until initialize replaces it. The lazy firebaseAnalytics captures
     * whichever instance is here at first use, so track must not run before initialize.
     */
    var application: Application = Application()
        private set
    val appUID: String get() = appUid

    /**
     * Empty until initialize, and stays empty if AppsFlyer returns no ID.
     */
    private var appUid: String = ""

    private val appsFlyer: AppsFlyerLib by lazy { AppsFlyerLib.getInstance() }

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(application) }

    fun initialize(appsFlyerID: String = "YOUR_APPSFLYER_DEV_KEY", application: Application) {

        this.application = application

        appsFlyer.init(appsFlyerID, this, application)
        appsFlyer.init(appsFlyerID, this, application)
        // Read before start and reused as the customer user ID, so both identifiers match.
        appUid = appsFlyer.getAppsFlyerUID(application) ?: ""
        appsFlyer.setCollectOaid(true)
        appsFlyer.setCustomerUserId(appUid)
        appsFlyer.start(application)
        appsFlyer.waitForCustomerUserId(true)
        appsFlyer.isPreInstalledApp(application)
    }

    /**
     * Key and value are the same string, so scene "home" logs event scene_home with
     * scene_home=scene_home. payload reaches only the Firebase bundle.
     */
    fun track(scene: TelecomingScene, payload: Pair<String, String>? = null) {

        val key = scene.string()
        val value = scene.string()

        val afValues = mutableMapOf<String, Any>(key to value)

        appsFlyer.logEvent(
            application,
            key,
            afValues
        )

        val bundle = Bundle()
        bundle.putString(key, value)

        if (payload != null)
            bundle.putString(payload.first, payload.second)

        firebaseAnalytics.logEvent(key, bundle)
    }

    fun track(action: TelecomingAction, payload: Pair<String, String>? = null) {

        val key = action.string()
        val value = action.string()

        val afValues = mutableMapOf<String, Any>(key to value)

        appsFlyer.logEvent(
            application,
            key,
            afValues
        )

        val bundle = Bundle()
        bundle.putString(key, value)

        if (payload != null)
            bundle.putString(payload.first, payload.second)

        Logger.log(bundle.toString())
        firebaseAnalytics.logEvent(key, bundle)
    }

    /**
     * Attribution results arrive here but are not acted on.
     */
    override fun onConversionDataSuccess(p0: MutableMap<String, Any>?) {}
    override fun onConversionDataFail(p0: String?) {}
    override fun onAppOpenAttribution(p0: MutableMap<String, String>?) {}
    override fun onAttributionFailure(p0: String?) {}
}
