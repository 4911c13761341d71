/*
 * Shared Robolectric fixture for the store tests. Before each test, one MockWebServer takes the
 * store, events and real-time URL properties, and the singletons are reset; after each test, those
 * properties, hms.available and the static BillingClient.paid flag are cleared again. Tests
 * register a canned body per path with reply and drive StoreManager through initialize and show.
 * They then read what was posted through sent and events, and any launched activity through
 * started.
 */
package com.solvano.telecominglibrary.store

import android.app.Application
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solvano.idleUntil
import com.solvano.resetSingletons
import com.solvano.telecominglibrary.store.manager.StoreManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

const val WEEKLY = "vas.premium.weekly"

fun json(text: String): JsonObject = Gson().fromJson(text, JsonObject::class.java)

fun card(name: String, actions: String, onboarding: String = "", campaign: String = "") =
    """{"product_id":["$WEEKLY"],"url":"https://cards.example/$name?dsn_id=$name","video":"",
    "campaign":"$campaign","onboarding":"$onboarding","video_onboarding":[],"actions":$actions,"scenes":[]}"""

fun action(id: String, mandatory: Int) = """[{"identifier":"$id","mandatory":$mandatory}]"""

/**
 * cards is raw, comma-joined card JSON placed inside to_purchase, so the default empty string
 * gives an empty list.
 */
fun initReply(cards: String = "", uenv: Int = 1, update: String = "none") =
    """{"success":1,"data":{"uenv":$uenv,"package_name":"p","update_state":"$update",
    "product_ids":["$WEEKLY","vas.premium.monthly"],"to_purchase":[$cards],
    "domains":{"audiences":"a","contents":"c","events":"e","localize":"l"}}}"""

/**
 * next_check is sent as a quoted string of milliseconds, and premium_active always equals
 * subscription_active.
 */
fun subReply(active: Boolean, nextCheck: Long) =
    """{"success":1,"data":{"subscription_active":$active,"next_check":"$nextCheck","start_date":"0",
    "product_id":"$WEEKLY","environment":1,"website":{"login":"u","pass":"p","website_id":"w"},
    "code":"C1","premium_active":$active}}"""

/** One MockWebServer stands for the store, events and real-time hosts; replies by request path. */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /**
     * Both are concurrent collections because the dispatcher fills them on MockWebServer threads
     * while the test thread reads them.
     */
    val replies = ConcurrentHashMap<String, MockResponse>()
    val seen = CopyOnWriteArrayList<Pair<String, String>>()

    fun reply(path: String, body: String, code: Int = 200) {
        replies[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Gives the latest body posted to that path; last throws if nothing was posted there.
     */
    fun sent(path: String): JsonObject = json(seen.last { it.first == path }.second)

    fun events(): List<JsonObject> = seen.filter { it.first == "/v1/log-event" }.map { json(it.second) }

    /**
     * Takes the next activity that Robolectric recorded as started, so a second call no longer
     * sees it; gives null when none is left.
     */
    fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // RecordedRequest.path keeps any query string, so a key in replies must match that
                // too; an unregistered path gets 200 with {}.
                val path = request.path ?: ""
                seen += path to request.body.readUtf8()
                return replies[path] ?: MockResponse().setBody("{}")
            }
        }
        val url = server.url("/").toString()
        for (key in listOf("store.url", "events.url", "realtime.url")) System.setProperty(key, url)
        resetSingletons()
    }

    @After
    fun stopServer() {
        for (key in listOf("store.url", "events.url", "realtime.url", "hms.available")) System.clearProperty(key)
        // paid is static and outlives the test, so without this reset a test that sets it would
        // make the next test's billing flows succeed.
        BillingClient.paid = false
        resetSingletons()
        server.shutdown()
    }

    fun initialize(cards: String = "", uenv: Int = 1, update: String = "none", isMock: Boolean = false):
            Pair<StoreManager, Result<Pair<StoreManager.VersionState, Any?>>> {
        reply("/v4/init", initReply(cards, uenv, update))
        val manager = StoreManager.getInstance(app)
        var result: Result<Pair<StoreManager.VersionState, Any?>>? = null
        manager.initialize("af-1", isMock, "site") { result = it }
        idleUntil { result != null }
        return manager to result!!
    }

    fun show(manager: StoreManager, scene: String): Boolean? {
        var done: Boolean? = null
        // show does not wait: null means the callback had not run before showPaymentCardIfNeeded
        // returned.
        manager.showPaymentCardIfNeeded("", scene) { done = it }
        return done
    }
}
