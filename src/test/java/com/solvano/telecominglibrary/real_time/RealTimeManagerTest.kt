/*
 * Tests RealTimeManager against one mock server for its event endpoint and a second one for the
 * store's init call. Each call to action, scene or other is expected as a POST to /v1/log-event.
 * sent() takes that request and parses it, and str() reads dotted paths from the JSON. Replies
 * carry a btype, and the tests show that only a successful change_release reply reaches
 * changeReleasePurchaseObserver listeners. The last test links StoreManager to the manager to show
 * that such a reply changes the card the store shows.
 */
package com.solvano.telecominglibrary.real_time

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.solvano.idleUntil
import com.solvano.resetSingletons
import com.solvano.telecominglibrary.real_time.remote.RealTimeRepository
import com.solvano.telecominglibrary.store.constants.StoreConstants
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

/**
 * A single card for product p1 whose scene menu is mandatory. The dsn_id=7 in its URL matches the
 * card_id the store later reports.
 */
private const val CARD = """[{"product_id":["p1"],"url":"https://cards.example/menu?dsn_id=7","video":"",
"campaign":"","onboarding":"","video_onboarding":[],"actions":[],"scenes":[{"identifier":"menu","mandatory":1}]}]"""

@RunWith(RobolectricTestRunner::class)
class RealTimeManagerTest {
    private val server = MockWebServer()
    private val store = MockWebServer()
    /**
     * Built in setUp after realtime.url is set and the singletons are reset, so each test gets a
     * fresh manager aimed at its own server.
     */
    private lateinit var manager: RealTimeManager

    /**
     * success is always 1 here, so a failing reply differs only in its HTTP code, as in
     * reply("change_release", 500).
     */
    private fun reply(btype: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setBody("""{"success":1,"data":{"btype":"$btype","bdata":$CARD}}""")

    private fun sent(): JsonObject {
        // Waits up to ten seconds and fails with "no request" instead of a null pointer when
        // nothing arrives.
        val request = checkNotNull(server.takeRequest(10, SECONDS)) { "no request" }
        assertEquals("POST /v1/log-event", "${request.method} ${request.path}")
        return Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
    }

    private fun JsonObject.str(path: String): String? =
        path.split('.').fold<String, JsonElement?>(this) { o, k -> o?.asJsonObject?.get(k) }?.asString

    @Before
    fun setUp() {
        System.setProperty("realtime.url", server.url("/").toString())
        resetSingletons()
        manager = RealTimeManager(RealTimeRepository())
    }

    @After
    fun tearDown() {
        System.clearProperty("realtime.url")
        System.clearProperty("store.url")
        server.shutdown()
        store.shutdown()
        resetSingletons()
    }

    @Test
    fun actionSceneAndOtherPostEvents() {
        // Each posted event takes one queued reply, so three events need three replies.
        repeat(3) { server.enqueue(reply("notification")) }
        manager.configure("af1", isDebug = true)
        manager.action("act", "scn", "c1")
        var body = sent()
        // All nine fields are compared as one list, so a mismatch shows every value together. dev
        // reads "true" because configure was given isDebug = true.
        assertEquals(listOf(StoreConstants.PACKAGE_ID, StoreConstants.PACKAGE_ID, "android", "true", "af1", "action", "act", "scn", "c1"),
            listOf("app.package", "package", "device.systemName", "dev", "afid", "event_type", "payload.action", "payload.scene", "payload.card_id").map { body.str(it) })
        manager.scene("scn2", "c2")
        body = sent()
        // A scene event has no action key in its payload, hence the null.
        assertEquals(listOf("scene", null, "scn2", "c2"), listOf("event_type", "payload.action", "payload.scene", "payload.card_id").map { body.str(it) })
        manager.other("name", "meta")
        body = sent()
        assertEquals(listOf("other", "name", "meta", "other"), listOf("event_type", "payload.event_name", "payload.metadata", "payload.event_type").map { body.str(it) })
    }

    @Test
    fun sendSkippedWhileDisabledWithOrWithoutIdentifier() {
        server.enqueue(reply("notification"))
        // Only one reply is queued, and the last check finds no second request. So neither
        // disabled call may send, with or without an identifier.
        manager.configure("", isEnabled = false)
        manager.other("skipped", "")
        manager.configure("af", isEnabled = false)
        manager.other("identifier", "")
        // configure resets omitted flags: enabled again, debug off.
        manager.configure("", isDebug = true)
        // This bare call drops the debug flag set by the previous one, which is why dev reads
        // "false". afid is empty because the latest identifier was empty.
        manager.configure("")
        manager.other("enabled", "")
        val body = sent()
        assertEquals(listOf("enabled", "", "false"), listOf(body.str("payload.event_name"), body.str("afid"), body.str("dev")))
        // Makes sure the skipped events were not sent late, after the enabled one.
        assertNull(server.takeRequest(500, MILLISECONDS))
    }

    @Test
    fun onlySuccessfulChangeReleaseReachesListeners() {
        val seen = CopyOnWriteArrayList<String>()
        manager.changeReleasePurchaseObserver.add { seen += it.data.btype }
        // Neither a notification nor a change_release with HTTP 500 may reach the listener.
        // Calling sent() after each one makes sure that event was posted before the next reply is
        // queued.
        for (response in listOf(reply("notification"), reply("change_release", 500))) {
            server.enqueue(response)
            manager.other("e", "")
            sent()
        }
        server.enqueue(reply("change_release"))
        manager.other("e", "")
        idleUntil { seen.isNotEmpty() }
        // The pause gives any late delivery from the earlier replies time to show up before the
        // list is compared.
        Thread.sleep(300)
        assertEquals(listOf("change_release"), seen)
    }

    @Test
    fun changeReleaseReplacesStoreCards() {
        store.dispatcher = object : Dispatcher() {
            // Only /v4/init gets an answer. Any other store path gets 404.
            override fun dispatch(request: RecordedRequest) = if (request.path == "/v4/init") MockResponse().setBody(
                """{"success":1,"data":{"uenv":1,"package_name":"p","update_state":"none","product_ids":[],"to_purchase":[],"domains":null}}"""
            ) else MockResponse().setResponseCode(404)
        }
        System.setProperty("store.url", store.url("/").toString())
        val app = RuntimeEnvironment.getApplication()
        val storeManager = StoreManager.getInstance(app)
        var initialized: Result<*>? = null
        storeManager.initialize("af", false, "") { initialized = it }
        idleUntil { initialized != null }
        assertEquals(true, initialized!!.isSuccess)
        // Once linked, the test expects scene visits to reach the real-time server and a
        // change_release reply to change the cards the store shows.
        storeManager.setRealTimeManager(manager)
        var changed = false
        manager.changeReleasePurchaseObserver.add { changed = true }

        // No card yet: free access, and the visit goes to real time, which answers with new cards.
        server.enqueue(reply("change_release"))
        val completions = mutableListOf<Boolean>()
        storeManager.showPaymentCardIfNeeded("", "menu") { completions += it }
        assertEquals(listOf(true), completions)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("scene", "menu", ""), sent().let { b -> listOf("event_type", "payload.scene", "payload.card_id").map { b.str(it) } })
        // Waiting for the flag makes sure the reply has been handled before the second visit looks
        // for a card.
        idleUntil { changed }

        server.enqueue(reply("notification"))
        storeManager.showPaymentCardIfNeeded("", "menu") { completions += it }
        // The second visit to menu now finds the mandatory card and starts PaymentActivity with
        // its URL. The completion list keeps its single entry while the card is open.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        assertEquals("https://cards.example/menu?dsn_id=7", intent.getStringExtra(StoreManager.WEB_VIEW_URL_EXTRA))
        assertEquals(true, intent.getBooleanExtra(StoreManager.MANDATORY, false))
        assertEquals("7", sent().str("payload.card_id"))
        assertEquals(listOf(true), completions)
    }
}
