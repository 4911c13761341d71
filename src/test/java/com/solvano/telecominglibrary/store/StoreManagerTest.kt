/*
 * Tests StoreManager end to end through the StoreTest helpers. initialize() returns the manager
 * and the init result, card() and action() build cards, show() gives the completion value or null
 * when a card was started, and started() gives the launched intent. The tests cover which store
 * the device picks, the order in which cards are shown, and subscription codes, with the next
 * check stored in preferences. They also cover the mock client that answers from its assets.
 */
package com.solvano.telecominglibrary.store

import com.solvano.idleUntil
import com.solvano.resetSingletons
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.manager.StoreManager.Companion.MANDATORY
import com.solvano.telecominglibrary.store.manager.StoreManager.Companion.WEB_VIEW_URL_EXTRA
import com.solvano.telecominglibrary.store.models.InitialResponseDataDomains
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class StoreManagerTest : StoreTest() {

    @Test
    fun initializePicksGooglePlayOrHuaweiAsTheDeviceSaysAndCompletes() {
        val failures = mutableListOf<Result<*>>()
        // An empty AF identifier fails at once with NO_AF_IDENTIFIER. The later count of a single
        // /v4/init shows this call sent no request.
        StoreManager.getInstance(app).initialize("", false, "") { failures += it }
        assertEquals(StoreManager.Error.NO_AF_IDENTIFIER.description, failures.single().exceptionOrNull()!!.message)
        val (_, gms) = initialize(update = "weak")
        assertEquals(1, failures.size)
        assertEquals(1, seen.count { it.first == "/v4/init" })
        // The result pairs the version state, WEAK from the update value weak, with the domains
        // object.
        val (state, domains) = gms.getOrThrow()
        assertEquals(StoreManager.VersionState.WEAK, state)
        assertEquals("e", (domains as InitialResponseDataDomains).events)
        assertFalse(StoreSharedPreferences.isHMS(app))
        assertEquals("android", sent("/v4/init").getAsJsonObject("device")["systemName"].asString)

        // Reset so the next initialize builds a fresh manager under the hms.available property.
        resetSingletons()
        System.setProperty("hms.available", "true")
        assertTrue(initialize().second.isSuccess)
        assertTrue(StoreSharedPreferences.isHMS(app))
        assertEquals("huawei", sent("/v4/init").getAsJsonObject("device")["systemName"].asString)
        // An update value the manager does not recognise makes initialize fail.
        assertTrue(initialize(update = "bogus").second.isFailure)
    }

    @Test
    fun cardsComeInOrderOnboardingCampaignSceneNone() {
        val a = card("a", action("home", 0), onboarding = "https://cards.example/onb?dsn_id=onb")
        val b = card("b", action(StoreManager.DEEP_LINK_IDENTIFIER, 1), campaign = "https://cards.example/camp?dsn_id=camp")
        // Set before initialize so that the campaign is sent in the init body.
        StoreManager.getInstance(app).setCampaign(mapOf("utm" to "x"))
        val (manager, _) = initialize("$a,$b")
        val body = sent("/v4/init")
        assertEquals("x", body.getAsJsonObject("campaign")["utm"].asString)
        assertTrue(body["isFirstOpen"].asBoolean)
        assertEquals("af-1", body["afid"].asString)

        // Three visits to home show, in order, onboarding, then the campaign card as mandatory,
        // then card a as optional. Using !mandatory as the default makes a missing extra fail the
        // check.
        for ((url, mandatory) in listOf("onb?dsn_id=onb" to false, "camp?dsn_id=camp" to true, "a?dsn_id=a" to false)) {
            assertNull(show(manager, "home"))
            val intent = started()!!
            assertEquals("https://cards.example/$url", intent.getStringExtra(WEB_VIEW_URL_EXTRA))
            assertEquals(mandatory, intent.getBooleanExtra(MANDATORY, !mandatory))
        }
        // A scene that no card names completes with true and starts nothing.
        assertEquals(true, show(manager, "other"))
        assertNull(started())

        // The second initialize sends no campaign, so the campaign goes out with the first init
        // only.
        initialize("$a,$b")
        assertFalse(sent("/v4/init").has("campaign"))
    }

    @Test
    fun activeSubscriptionSkipsCardsAndStaleCheckIsPushedFiveMinutes() {
        // Once the first open is tracked, the onboarding URL is skipped and card a itself is
        // shown.
        StoreSharedPreferences.trackFirstOpen(app)
        val (manager, _) = initialize(card("a", action("home", 1), onboarding = "https://cards.example/onb"))
        assertNull(show(manager, "home"))
        assertEquals("https://cards.example/a?dsn_id=a", started()!!.getStringExtra(WEB_VIEW_URL_EXTRA))

        val prefs = app.getSharedPreferences("com.solvano.vpn", 0)
        reply("/cross-device/check-code", """{"success":1,"data":"true"}""")
        for (active in listOf(false, true)) {
            // One second in the past. While inactive, next_check keeps this value. When active, it
            // is pushed to at least before + 300_000 ms and at most now + 300_000 ms.
            val stale = Date().time - 1000
            reply("/v4/check-sub-code", subReply(active, stale))
            var result: Result<String>? = null
            val before = Date().time
            manager.checkSubscriptionCode("dsn", "C1") { result = it }
            idleUntil { result != null }
            assertEquals("C1", result!!.getOrThrow())
            val next = prefs.getLong("next_check", 0)
            if (active) assertTrue(next in before + 300_000..Date().time + 300_000) else assertEquals(stale, next)
            assertEquals(active, StoreSharedPreferences.isSubscriptionActive(app))
        }
        // A refused code fails with NO_SUBSCRIPTION and keeps the code C1 saved from the accepted
        // check.
        reply("/v4/check-sub-code", """{"success":0,"data":null}""")
        var refused: Result<String>? = null
        manager.checkSubscriptionCode("dsn", "C2") { refused = it }
        idleUntil { refused != null }
        assertEquals(StoreManager.Error.NO_SUBSCRIPTION.description, refused!!.exceptionOrNull()!!.message)
        assertEquals("C1", StoreSharedPreferences.getCode(app))
        assertEquals("u" to "p", manager.getUser())
        // With the subscription active, home completes with true and no card starts.
        assertEquals(true, show(manager, "home"))
        assertNull(started())
    }

    @Test
    fun mockClientAnswersFromItsAssetsWithoutNetwork() {
        // Compared with the next test, saving a code beforehand is what makes the mock client
        // report an active subscription and premium at init.
        StoreSharedPreferences.saveCode(app, "M1")
        val (manager, result) = initialize(isMock = true)
        assertEquals(StoreManager.VersionState.NONE to null, result.getOrThrow())
        assertEquals("mockuser" to "mockpass", manager.getUser())
        assertTrue(StoreSharedPreferences.isSubscriptionActive(app))
        assertTrue(StoreSharedPreferences.isPremiumActive(app))
        // In mock mode no request to a /v4/ path reaches the server.
        assertTrue(seen.none { it.first.startsWith("/v4/") })
    }

    @Test
    fun mockClientChecksTheCodeOfItsAssetsAndActivatesTheSubscription() {
        val (manager, _) = initialize(isMock = true)
        assertFalse(StoreSharedPreferences.isSubscriptionActive(app))
        var result: Result<String>? = null
        // The mock client accepts MOCKCODE, returns it and turns the subscription on.
        manager.checkSubscriptionCode("dsn", "MOCKCODE") { result = it }
        idleUntil { result != null }
        assertEquals("MOCKCODE", result!!.getOrThrow())
        assertTrue(StoreSharedPreferences.isSubscriptionActive(app))
    }
}
