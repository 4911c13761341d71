/*
 * Checks the store's local rules on the StoreTest fixture: first-open tracking and the saved
 * subscription window in StoreSharedPreferences, the parsing of ISO 8601 period strings such as
 * P1M, the plan JSON that GMSPurchases builds from product details, and the signature check of
 * CipherUtil. The expected values fix one unit code for all the period helpers: a trailing D gives
 * 0, W gives 1, M gives 2 and Y gives 3, and an unknown or missing unit gives 0.
 */
package com.solvano.telecominglibrary.store

import com.android.billingclient.api.SkuDetails
import com.solvano.telecominglibrary.store.models.FreePeriod
import com.solvano.telecominglibrary.store.models.freeSubscriptionPeriod
import com.solvano.telecominglibrary.store.models.subscriptionPeriod
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.purchases.CipherUtil
import com.solvano.telecominglibrary.store.purchases.GMSPurchases
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Date
import com.solvano.telecominglibrary.store.purchases.freeSubscriptionPeriod as freePeriodOf
import com.solvano.telecominglibrary.store.purchases.subscriptionPeriod as periodOf

class StoreRulesTest : StoreTest() {

    @Test
    fun firstOpenFlipsOnceAndSubscriptionIsActiveOnlyStrictlyBeforeNextCheck() {
        app.getSharedPreferences("com.solvano.vpn", 0).edit().clear().commit()
        val seenFirstOpen = (1..3).map { StoreSharedPreferences.trackFirstOpen(app); StoreSharedPreferences.getFirstOpen(app) }
        assertEquals(listOf(true, false, false), seenFirstOpen)

        assertFalse(StoreSharedPreferences.isSubscriptionActive(app))
        StoreSharedPreferences.saveSubscription(app, WEEKLY, Date().time + 60_000)
        assertTrue(StoreSharedPreferences.isSubscriptionActive(app))
        assertEquals(WEEKLY, StoreSharedPreferences.getSku(app))
        // A next check set to the current time must read as inactive: by the time
        // isSubscriptionActive runs, the clock has reached or passed that time, so an equal time
        // counts as expired.
        StoreSharedPreferences.saveSubscription(app, "", Date().time)
        assertFalse(StoreSharedPreferences.isSubscriptionActive(app))
    }

    @Test
    fun periodsParseLeadingCountAndTrailingUnit() {
        // Reflection opens the JSONObject constructor of SkuDetails, so the test can set
        // subscriptionPeriod and freeTrialPeriod itself.
        val sku = SkuDetails::class.java.getDeclaredConstructor(JSONObject::class.java).apply { isAccessible = true }
        fun details(period: String, trial: String) = sku.newInstance(JSONObject(mapOf("productId" to "x", "type" to "subs",
            "title" to "t", "price" to "p", "price_amount_micros" to 1, "price_currency_code" to "EUR",
            "subscriptionPeriod" to period, "freeTrialPeriod" to trial)))
        assertEquals(3, details("P1Y", "").subscriptionPeriod())
        assertEquals(0, details("P1D", "").subscriptionPeriod())
        // An empty trial gives FreePeriod(0, 0); otherwise the pair holds the leading count and
        // then the unit code, so P1Y gives count 1 with code 3.
        assertEquals(FreePeriod(0, 0), details("P1M", "").freeSubscriptionPeriod())
        assertEquals(FreePeriod(2, 2), details("P1M", "P2M").freeSubscriptionPeriod())
        assertEquals(FreePeriod(1, 3), details("P1M", "P1Y").freeSubscriptionPeriod())

        assertEquals(listOf(0, 1, 2, 3, 0, 0), listOf("P3D", "P1W", "P6M", "P1Y", "P1X", "").map { it.periodOf() })
        assertEquals(FreePeriod(2, 1), "P2W".freePeriodOf())
        assertEquals(FreePeriod(7, 0), "P7D".freePeriodOf())
        assertEquals(FreePeriod(0, 0), (null as String?).freePeriodOf())
        assertEquals(FreePeriod(0, 0), "".freePeriodOf())
    }

    @Test
    fun productDetailsBecomePlansJson() {
        val gms = GMSPurchases(app) { _, _ -> null }
        runBlocking { gms.restoreSubscriptionDetails(listOf(WEEKLY, "vas.premium.monthly")) }
        // retrieveJSONToSend returns a JSON array as text, which is wrapped under p because json()
        // parses only objects; the unknown id, whose details were never restored, is expected to
        // be dropped.
        val plans = json("""{"p":${gms.retrieveJSONToSend(listOf(WEEKLY, "unknown"))}}""").getAsJsonArray("p")
        assertEquals(1, plans.size())
        // The weekly plan expects period code 1, a free period of 3 units of code 0 (days), and
        // the price in micros: 1990000 for €1.99.
        assertEquals(json("""{"subscriptionPeriod":1,"freePeriod":{"numberOfUnits":3,"unit":0},"price":1990000,
            "productIdentifier":"$WEEKLY","localizedTitle":"Weekly subscription","localizedPrice":"€1.99"}"""), plans[0])
        assertTrue(gms.retrieveJSONToSend(listOf("vas.premium.monthly")).contains(""""subscriptionPeriod":2"""))
    }

    @Test
    fun signatureChecksOnlyPassForTheSignedContentAndKey() {
        // The key goes to doCheck as Base64 of its X.509 encoding and the signature as Base64 of
        // SHA256withRSA over the content's UTF-8 bytes, so changing ñ to n changes the signed
        // bytes.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val pair = generator.generateKeyPair()
        val key = Base64.getEncoder().encodeToString(pair.public.encoded)
        val sign = Signature.getInstance("SHA256withRSA").run {
            initSign(pair.private); update("content ñ".toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        val otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().public.encoded)
        assertTrue(CipherUtil.doCheck("content ñ", sign, key))
        assertFalse(CipherUtil.doCheck("content n", sign, key))
        assertFalse(CipherUtil.doCheck("content ñ", sign, otherKey))
        assertFalse(CipherUtil.doCheck("content ñ", sign, CipherUtil.publicKey))
        // Empty, null and malformed keys, signatures or content, including the short string AAAA,
        // are each expected to give false rather than an exception.
        assertFalse(CipherUtil.doCheck("content ñ", sign, ""))
        assertFalse(CipherUtil.doCheck("content ñ", null, key))
        assertFalse(CipherUtil.doCheck("", sign, key))
        assertFalse(CipherUtil.doCheck("content ñ", sign, "AAAA"))
        assertFalse(CipherUtil.doCheck("content ñ", "AAAA", key))
    }
}
