package com.solvano.telecominglibrary.ads

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun bannerInterstitialAndRewardedShow() {
        AdsManager.initGAds(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = AdsManager(AdsProvider.Google, activity, GoogleConfig("a", "i", "r", "b"))
        val rewards = mutableListOf<Boolean>()

        // Before the rewarded ad has loaded, the reward is granted at once, without an ad.
        ads.show { rewards += it }
        assertEquals(listOf(true), rewards)
        looper.idle()

        val container = FrameLayout(activity)
        ads.loadBanner("banner-id", container)
        looper.idle()
        val banner = container.getChildAt(0) as AdView
        assertEquals(1, container.childCount)
        assertEquals("banner-id", banner.adUnitId)
        assertEquals(AdSize.LARGE_BANNER, banner.adSize)
        assertEquals(1, banner.childCount)

        // The load is posted; once loaded, the ad is shown, which posts its own callbacks.
        ads.loadInterstitial("interstitial-id")
        assertFalse(looper.isIdle)
        looper.runOneTask()
        assertFalse(looper.isIdle)
        looper.idle()

        // Loaded: the reward comes through the ad's close, and a new ad loads for the next show.
        ads.show { rewards += it }
        assertEquals(1, rewards.size)
        looper.idle()
        ads.show { rewards += it }
        looper.idle()
        assertEquals(listOf(true, true, true), rewards)
    }
}
