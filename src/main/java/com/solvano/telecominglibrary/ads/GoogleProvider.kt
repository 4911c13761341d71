/*
 * Serves Google banners, interstitials and rewarded ads into a host view or activity. A rewarded
 * ad starts loading at construction. Two flags track whether it is ready and whether its reward
 * was earned. show reads both flags, then on close resets them and loads the next ad. Banners and
 * interstitials are built fresh on each call and not kept.
 */
package com.solvano.telecominglibrary.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class GoogleProvider(val context: Context, private val config: GoogleConfig): IAdProvider {

    /**
     * A rewarded ad shows once, so one is loaded at construction and a new one after each show.
     */
    private lateinit var rewardedAd: RewardedAd

    /**
     * Set only by a successful load. A failed load leaves it false, and nothing reloads until a
     * shown ad closes.
     */
    private var rewardedLoaded = false
    private var rewardEarned = false

    init {
        loadRewarded()
    }

    private fun loadRewarded() {
        rewardedAd = RewardedAd(context, config.rewarded)
        rewardedAd.loadAd(
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    rewardedLoaded = true
                }

                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                }
            }
        )
    }

    /**
     * Each call adds another LARGE_BANNER view to inView; earlier banners stay in place.
     */
    override fun loadBanner(id: String, inView: ViewGroup) {
        AdView(context).apply {
            adSize = AdSize.LARGE_BANNER
            adUnitId = id
            loadAd(AdRequest.Builder().build())

            inView.addView(this)
        }
    }

    override fun loadInterstitial(id: String) {
        val ad = InterstitialAd(context).apply {
            adUnitId = id
            loadAd(AdRequest.Builder().build())
        }

        // The interstitial shows as soon as its load completes, with no separate show step.
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                ad.show()
            }
        }
    }

    /**
     * The callback gets true whenever no ad is shown: not loaded yet, or failed to show. context
     * must be an Activity for the cast.
     */
    override fun show(adRewarded: (reward: Boolean) -> Unit) {
        if (rewardedLoaded) {
            rewardedAd.show(context as Activity, object : RewardedAdCallback() {
                override fun onRewardedAdClosed() {
                    // Reported on close, so a reward earned mid-ad counts only once the ad is
                    // dismissed; the flags reset and a new ad loads for the next show.
                    adRewarded(rewardEarned)
                    rewardEarned = false
                    rewardedLoaded = false
                    loadRewarded()
                }
                override fun onUserEarnedReward(rewardItem: RewardItem) { rewardEarned = true }
                override fun onRewardedAdOpened() {}
                // Flags are not reset here, so the next show tries the same loaded ad again.
                override fun onRewardedAdFailedToShow(adError: AdError) {
                    adRewarded(true)
                }
            })
        } else {
            adRewarded(true)
        }
    }
}
