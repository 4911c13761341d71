/*
 * Drives PaymentActivity through its JavaScript bridge, with the mock store server set up by the
 * StoreTest helpers reply(), initialize() and started(). openCard starts the card for scene home,
 * builds the activity from the intent it was given and waits until the WebView is enabled with the
 * card URL loaded. It then reports the page as finished. page() calls a bridge method by name, as
 * the card page would, and idles the main looper so posted UI work runs. The tests check the plans
 * put into the page, the events sent, the stored subscription and the completion value.
 */
package com.solvano.telecominglibrary.store

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.solvano.idleUntil
import com.solvano.telecominglibrary.R
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class PaymentActivityTest : StoreTest() {
    /**
     * Stays null until the card's completion runs. The Huawei test relies on it staying null while
     * the card is still open.
     */
    private var done: Boolean? = null
    private lateinit var activity: PaymentActivity
    private val web: WebView get() = activity.findViewById(R.id.webview)

    /** Initializes the store, lets it start the card for scene "home" and waits for its code check. */
    private fun openCard(mandatory: Int, uenv: Int = 1) {
        // The check that runs when the card opens must answer false, or the card would not stay up
        // for the rest of the test.
        reply("/cross-device/check-code", """{"success":1,"data":"false"}""")
        val (manager, _) = initialize(card("home", action("home", mandatory)), uenv)
        manager.showPaymentCardIfNeeded("", "home") { done = it }
        activity = Robolectric.buildActivity(PaymentActivity::class.java, started()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil { web.isEnabled }
        assertEquals("https://cards.example/home?dsn_id=home", shadowOf(web).lastLoadedUrl)
        // Called by hand because Robolectric's shadow WebView does not load pages itself.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }

    private fun page(method: String, event: String) {
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        // The bridge's class is not known here, so the method is looked up by reflection with a
        // single String argument: the JSON the page would send.
        bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the most recently evaluated script is returned, so each check must follow the call that
     * produced it.
     */
    private fun plans() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun cardGetsPlansSendsEventsEndsUnpaidOnGooglePlayAndClosesMandatory() {
        // uenv = 2 makes the sandbox label visible. The default of 1, used in the paid test,
        // leaves it invisible.
        openCard(mandatory = 1, uenv = 2)
        assertTrue(plans(), plans().contains("""Appquiles.setSubscriptionPlans([{"subscriptionPeriod":1,"""))
        assertTrue(plans().contains(""""productIdentifier":"$WEEKLY""""))
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.sandboxTextview).visibility)
        idleUntil { events().isNotEmpty() }
        assertEquals("scene", events()[0]["event_type"].asString)
        assertEquals("payment_card", events()[0].getAsJsonObject("payload")["scene"].asString)
        assertEquals("home", events()[0].getAsJsonObject("payload")["card_id"].asString)

        page("clickSubscribe", """{"query":"","id":"$WEEKLY"}""")
        idleUntil { web.isEnabled }
        Thread.sleep(300)
        // The purchase ends unpaid. The sleep and idle give any late finish, toast or stored
        // subscription time to appear before the checks that none did.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(StoreSharedPreferences.isSubscriptionActive(app))

        page("clickClose", "{}")
        assertTrue(activity.isFinishing)
        // A mandatory card closed without payment completes with false, while the optional card in
        // the Huawei test completes with true.
        assertEquals(false, done)
        idleUntil { events().size == 2 }
        assertEquals("close_payment_card", events()[1].getAsJsonObject("payload")["action"].asString)
    }

    @Test
    fun paidSubscribeClosesCardAndKeepsSubscription() {
        // Set before the card opens, so the purchase started by clickSubscribe reports a payment.
        BillingClient.paid = true
        openCard(mandatory = 1)
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.sandboxTextview).visibility)
        // Queued only now, after openCard, so the subscription check that follows the payment gets
        // an active reply.
        reply("/v4/check-sub", subReply(true, Date().time + 3_600_000))
        page("clickSubscribe", """{"query":"","id":"$WEEKLY"}""")
        idleUntil { activity.isFinishing }
        assertEquals(true, done)
        assertTrue(StoreSharedPreferences.isSubscriptionActive(app))
        assertEquals(WEEKLY, StoreSharedPreferences.getSku(app))
        // dsn_id carries the card id home, and subsid carries the product chosen on the page.
        assertEquals("home", sent("/v4/check-sub")["dsn_id"].asString)
        assertEquals(WEEKLY, sent("/v4/check-sub")["subsid"].asString)
    }

    @Test
    fun huaweiCardGetsPlansEndsUnpaidAndClosesOptional() {
        // With this property the store picks Huawei, and the plans put into the page carry a free
        // period of three units.
        System.setProperty("hms.available", "true")
        openCard(mandatory = 0)
        assertTrue(plans(), plans().contains(""""freePeriod":{"numberOfUnits":3,"unit":0},"price":1990000,"productIdentifier":"$WEEKLY""""))
        page("clickSubscribe", """{"query":"","id":"$WEEKLY"}""")
        // Unpaid on Huawei shows a toast and keeps the card open, unlike the Google Play test,
        // which shows no toast.
        idleUntil { ShadowToast.shownToastCount() > 0 }
        assertFalse(activity.isFinishing)
        assertNull(done)
        page("clickClose", "{}")
        assertTrue(activity.isFinishing)
        assertEquals(true, done)
    }

    @Test
    fun backWithoutHistoryClosesTheCardLikeItsCloseButton() {
        openCard(mandatory = 0)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // With mandatory = 0 the completion is true, and the close event still follows the opening
        // scene event.
        assertEquals(true, done)
        idleUntil { events().size == 2 }
        assertEquals("close_payment_card", events()[1].getAsJsonObject("payload")["action"].asString)
    }

    @Test
    fun codeFromThePageIsCheckedAndAValidOneClosesTheCard() {
        openCard(mandatory = 1)
        // The code check is answered by the false reply queued in openCard, so the page gets
        // showCodeError, which plans() finds as the last evaluated script.
        page("checkCode", """{"query":"","code":"BAD"}""")
        idleUntil { plans().contains("showCodeError") }
        assertFalse(activity.isFinishing)

        // A valid code needs two replies in turn: the cross-device check, then check-sub-code,
        // which activates the subscription and saves the code.
        reply("/cross-device/check-code", """{"success":1,"data":"true"}""")
        reply("/v4/check-sub-code", subReply(true, Date().time + 3_600_000))
        page("checkCode", """{"query":"","code":"GOOD"}""")
        idleUntil { activity.isFinishing }
        assertEquals(true, done)
        assertEquals("GOOD", sent("/v4/check-sub-code")["code"].asString)
        assertEquals("GOOD", StoreSharedPreferences.getCode(app))
    }
}
