/*
 * Tests the store's HTTP client directly against the mock server of the StoreTest helpers.
 * client() builds it by reflection with a Context and the TelecomingLogger singleton and uses it
 * as a StoreRepository. await() turns each callback call into a blocking one. The tests check the
 * JSON each call sends, how replies and HTTP errors become Result values, that cancelling
 * suppresses the callback, that okhttp writes nothing to the log, and how setFirebaseToken retries
 * transport failures.
 */
package com.solvano.telecominglibrary.store

import com.solvano.idleUntil
import android.content.Context
import com.solvano.telecominglibrary.logs.TelecomingLogger
import com.solvano.telecominglibrary.store.repository.StoreRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class StoreClientTest : StoreTest() {

    /**
     * The class is looked up by name, so renaming or moving it breaks this test at run time rather
     * than at compile time.
     */
    private fun client() = Class.forName("com.solvano.telecominglibrary.store.repository.StoreClient")
        .getDeclaredConstructor(Context::class.java, TelecomingLogger::class.java)
        .newInstance(app, TelecomingLogger.getInstance()) as StoreRepository

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var value: T? = null
        call { value = it }
        // null means no answer yet, so this suits only callbacks whose values are never null, such
        // as Result or Boolean.
        idleUntil { value != null }
        return value!!
    }

    @Test
    fun initSendsModelKeysReadsReplyAndFailsOtherwise() {
        val logged = CopyOnWriteArrayList<String>()
        // Collects okhttp's logger output during the init call so the test can check that neither
        // the afid nor the reply text shows up.
        val okHttpLog = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(okHttpLog)
        val client = client()
        reply("/v4/init", initReply(update = "weak"))
        // The map given here comes back as the campaign object in the body, where utm is read
        // below.
        val ok = await<Result<*>> { cb -> client.checkInit(mapOf("utm" to "x"), app, "af-1", cb) }
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(okHttpLog)
        // A build that is not debuggable writes no request or reply to the log.
        assertTrue(logged.toString(), logged.none { it.contains("af-1") || it.contains("weak") })
        assertEquals("weak", (ok.getOrThrow() as com.solvano.telecominglibrary.store.models.InitialResponse).data.update_state)
        val body = sent("/v4/init")
        assertEquals(app.packageName, body["package"].asString)
        assertEquals(app.packageName, body.getAsJsonObject("app")["package"].asString)
        assertEquals("android", body.getAsJsonObject("device")["systemName"].asString)
        assertEquals("x", body.getAsJsonObject("campaign")["utm"].asString)
        assertEquals("af-1", body["afid"].asString)
        assertFalse(body["dev"].asBoolean)
        // No first open has been tracked in this test, and the body reports isFirstOpen as true.
        assertTrue(body["isFirstOpen"].asBoolean)

        // A device without Bluetooth sends an empty device name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // A reply with success 0 and null data becomes a failed Result with the message
        // InitialResponse empty.
        reply("/v4/init", """{"success":0,"data":null}""")
        val failed = await<Result<*>> { cb -> client.checkInit(null, app, "af-1", cb) }
        assertEquals("InitialResponse empty", failed.exceptionOrNull()!!.message)
        assertEquals("", sent("/v4/init").getAsJsonObject("device")["name"].asString)

        // Set in replies directly so its headers can be delayed by two seconds, long enough to
        // cancel the call before it answers.
        replies["/v4/init"] = MockResponse().setBody(initReply()).setHeadersDelay(2, TimeUnit.SECONDS)
        var late: Result<*>? = null
        client.checkInit(null, app, "af-1") { late = it }
        // There were two init requests before this one. So three recorded requests means this
        // third init has reached the server, and the cancel hits a call in flight.
        idleUntil { seen.size >= 3 }
        client.cancelRequest(StoreRepository.TAG.CHECK_INIT)
        // Waits past the two-second delay, so a callback that escaped the cancel would have set
        // late by now.
        Thread.sleep(2500)
        assertNull(late)
    }

    @Test
    fun subscriptionAndCodeChecksSendModelKeysAndReadReplies() {
        val client = client()
        reply("/v4/check-sub", subReply(true, 4102444800000))
        val sub = await<Result<*>> { cb -> client.checkSub("dsn1", "sub1", WEEKLY, "tok", 1990000, "EUR", "af-1", "site", cb) }
        assertTrue((sub.getOrThrow() as com.solvano.telecominglibrary.store.models.SubscriptionResponse).data.subscription_active)
        val body = sent("/v4/check-sub")
        // In this call type is VAS. In the next call, where the website id is empty, it is empty
        // too.
        for ((key, value) in listOf("receipt" to "tok", "source" to "android", "subsid" to "sub1", "subscription_id" to WEEKLY,
                "afid" to "af-1", "type" to "VAS", "website_id" to "site", "dsn_id" to "dsn1")) {
            assertEquals(key, value, body[key].asString)
        }
        // The price is nested: its value is a number, and the currency sits under
        // locale.currencyCode.
        assertEquals(1990000, body.getAsJsonObject("price")["value"].asLong)
        assertEquals("EUR", body.getAsJsonObject("price").getAsJsonObject("locale")["currencyCode"].asString)
        assertTrue(seen.any { it.first.contains("/check_subs_request/") })
        // The client also reports the call as requests whose paths hold check_subs_request and
        // check_subs_response. The second is awaited because it may come after the callback.
        idleUntil { seen.any { it.first.contains("/check_subs_response/") } }

        reply("/v4/check-sub", subReply(true, 0), code = 500)
        val error = await<Result<*>> { cb -> client.checkSub("dsn1", "sub1", WEEKLY, "tok", 1, "EUR", "af-1", "", cb) }
        // An HTTP 500 reply becomes a failed Result with the message Error en check SUB.
        assertEquals("Error en check SUB", error.exceptionOrNull()!!.message)
        assertEquals("", sent("/v4/check-sub")["type"].asString)

        reply("/cross-device/check-code", """{"success":1,"data":"true"}""")
        val code = await<Result<*>> { cb -> client.checkCode("C1", "app-id", cb) }
        assertEquals("true", (code.getOrThrow() as com.solvano.telecominglibrary.store.models.CheckCodeResponse).data)
        assertEquals("app-id", sent("/cross-device/check-code")["service"].asString)
        assertEquals("C1", sent("/cross-device/check-code")["code"].asString)

        reply("/v4/check-sub-code", subReply(false, 5))
        val subCode = await<Result<*>> { cb -> client.checkSubCode("dsn2", "C1", "af-1", "", cb) }
        // next_check comes back as the string "5" from the number 5 given to subReply.
        assertEquals("5", (subCode.getOrThrow() as com.solvano.telecominglibrary.store.models.SubscriptionResponse).data.next_check)
        val codeBody = sent("/v4/check-sub-code")
        for ((key, value) in listOf("code" to "C1", "source" to "android", "afid" to "af-1", "type" to "", "dsn_id" to "dsn2")) {
            assertEquals(key, value, codeBody[key].asString)
        }
    }

    @Test
    fun firebaseTokenRetriesTransportFailuresUntilAttemptThreeThenAnswersFalse() {
        val client = client()
        // Every attempt is cut off after its request, so each one fails in transport.
        replies["/set-firebase"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        var answer: Boolean? = null
        client.setFirebaseToken(1, "fb", "af-1") { answer = it }
        idleUntil { answer != null }
        Thread.sleep(1500)
        // The pause gives any extra retry time to arrive. Starting from attempt 1, exactly three
        // requests means attempts 1, 2 and 3 ran, and the answer is false after the third fails.
        assertEquals(3, seen.size)
        assertEquals(false, answer)
        assertEquals("fb", sent("/set-firebase")["fbid"].asString)

        reply("/set-firebase", "{}", code = 500)
        // An HTTP 500 is not a transport failure, so the answer is true even when the call starts
        // as attempt 3.
        assertTrue(await { cb -> client.setFirebaseToken(3, "fb", "af-1", cb) })
    }
}
