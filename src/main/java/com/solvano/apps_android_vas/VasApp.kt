/*
 * Sets up app-wide state when the process starts, and counts started activities to detect when the
 * app comes to the foreground. onCreate copies the package id and version into StoreConstants,
 * records the first open and initializes analytics. Only after that does it register the lifecycle
 * callbacks, so StoreManager.onResume runs after these values are in place. The start and stop
 * callbacks share the activity counter and the configuration-change flag.
 */
package com.solvano.apps_android_vas

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.store.constants.StoreConstants
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences

class VasApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        StoreConstants.PACKAGE_ID = packageName
        // versionName may be null, so an empty string is stored in its place.
        StoreConstants.VERSION_NAME = packageInfo.versionName ?: ""
        StoreConstants.VERSION_CODE = packageInfo.versionCode
        StoreSharedPreferences.trackFirstOpen(this)
        TelecomingAnalytics.initialize("YOUR_ANALYTICS_KEY", this)
        registerLifecycleCallbacks()
    }

    private var startedActivities = 0
    private var changingConfigurations = false

    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++

                if ((1 == startedActivities) && !changingConfigurations) {
                    StoreManager.getInstance(activity).onResume()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                changingConfigurations = activity.isChangingConfigurations
                startedActivities--

                if (0 == startedActivities) {
                    if (!changingConfigurations) {
                    }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {
            }
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
