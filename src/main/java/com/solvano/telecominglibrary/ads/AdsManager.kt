/*
 * Forwards banner, interstitial and rewarded-ad calls to one provider picked from the AdsProvider
 * value at construction. initGAds starts the Google Mobile Ads SDK for the application.
 */
package com.solvano.telecominglibrary.ads

import android.app.Application
import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.MobileAds

class AdsManager(val provider: AdsProvider, context: Context, config: AdConfig) {

    companion object {
        fun initGAds(app: Application) {
            MobileAds.initialize(app, InitializationListener)
        }
    }

    /**
     * Both branches build a GoogleProvider, so config must be a GoogleConfig or the cast throws
     * ClassCastException.
     */
    private val adProvider: IAdProvider = when (provider) {
        // Unity is served by the Google provider as well
        AdsProvider.Unity -> GoogleProvider(context, config as GoogleConfig)
        AdsProvider.Google -> GoogleProvider(context, config as GoogleConfig)
    }

    fun loadBanner(id: String, inView: ViewGroup) { adProvider.loadBanner(id, inView) }
    fun loadInterstitial(id: String) { adProvider.loadInterstitial(id) }
    fun show(adRewarded: (reward: Boolean) -> Unit) { adProvider.show(adRewarded) }
}
