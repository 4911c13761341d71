/*
 * Checks what the application sets up at start: the store identity constants, the first-open flag
 * and the analytics application. It also checks that subscriptions are refreshed only when the app
 * really returns to the foreground, and that the install referrer broadcast is logged. Singletons
 * are reset before and after each test.
 */
package com.solvano.apps_android_vas

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import com.solvano.resetSingletons
import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.store.constants.StoreConstants
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.purchases.PurchasesInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class VasAppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetSingletons()
    @After fun tearDown() = resetSingletons()

    @Test
    fun startSetsStoreIdentityFirstOpenAndAnalytics() {
        assertEquals("com.solvano.apps_android_vas", StoreConstants.PACKAGE_ID)
        assertEquals("1.0", StoreConstants.VERSION_NAME)
        assertEquals(1, StoreConstants.VERSION_CODE)
        assertTrue(StoreSharedPreferences.getFirstOpen(app))
        assertSame(app, TelecomingAnalytics.application)
    }

    @Test
    fun onlyRealForegroundEntryRefreshesSubscriptions() {
        var refreshes = 0
        // A dynamic proxy stands in for PurchasesInterface. It counts each isReady call as one
        // refresh and answers false; every other method returns null.
        val purchases = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PurchasesInterface::class.java)) { _, m, _ ->
            if (m.name == "isReady") { refreshes++; false } else null
        }
        // Injected into the StoreManager singleton through its private field.
        StoreManager::class.java.getDeclaredField("purchasesInterface").apply { isAccessible = true }
            .set(StoreManager.getInstance(app), purchases)

        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Two activities coming up count as a single entry into the foreground, giving one
        // refresh.
        assertEquals(1, refreshes)
        first.pause().stop()
        second.pause().stop()
        second.restart().resume()
        // With both activities stopped, the app is in the background, so bringing one back
        // refreshes again.
        assertEquals(2, refreshes)
        second.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // A configuration change recreates the activity without leaving the foreground, so the
        // count stays at 2.
        assertEquals(2, refreshes)
        second.pause().stop().restart()
        // restart() alone, without a resume, is enough to count as a new entry.
        assertEquals(3, refreshes)
    }

    @Test
    fun referrerReceiverLogsTheReferrer() {
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"))
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER"))
        shadowOf(Looper.getMainLooper()).idle()
        // The referrer is logged under the tag "Home". A broadcast without the extra is expected
        // to log "null".
        assertEquals(listOf("Referrer is: utm_source=store", "Referrer is: null"), ShadowLog.getLogsForTag("Home").map { it.msg })
    }
}
