/*
 * Receives the completion callback passed to MobileAds.initialize by AdsManager.initGAds and
 * ignores the reported status.
 */
package com.solvano.telecominglibrary.ads

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal object InitializationListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus?) {
    }
}
