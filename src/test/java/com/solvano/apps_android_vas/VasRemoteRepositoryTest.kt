/*
 * Checks the VAS configuration fetch against a local mock web server. Each test queues a reply,
 * calls fetchConfiguration through the injected repository and blocks until one of the two
 * callbacks sets an outcome. The server URL and domain are put in system properties before each
 * test and cleared after it. CONSTANTS.ENDPOINT and CONSTANTS.MODEL are global, so tearDown resets
 * them to keep one test's result from reaching the next.
 */
package com.solvano.apps_android_vas

import com.solvano.apps_android_vas.common.constants.CONSTANTS
import com.solvano.apps_android_vas.common.injections.InjectionRepositories
import com.solvano.apps_android_vas.common.networking.remote.vas.VasRepository
import com.solvano.idleUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VasRemoteRepositoryTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // server.url() can only be asked for once the server has started, so start() must come
        // first.
        server.start()
        System.setProperty("vas.url", server.url("/api/").toString())
        System.setProperty("vas.domain", "portal.example")
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("vas.url")
        System.clearProperty("vas.domain")
        // These are the values the failure test expects to find untouched: an empty endpoint and
        // no model.
        CONSTANTS.ENDPOINT = ""
        CONSTANTS.MODEL = null
    }

    private fun fetch(reply: MockResponse): String {
        server.enqueue(reply)
        var outcome: String? = null
        InjectionRepositories.vasRepository.fetchConfiguration(object : VasRepository.ConfigurationFetched {
            override fun onCompleted() { outcome = "completed" }
            override fun onError() { outcome = "error" }
        })
        // The reply arrives asynchronously. The !! relies on idleUntil returning only after one of
        // the callbacks has set outcome.
        idleUntil { outcome != null }
        return outcome!!
    }

    /**
     * The data argument is inserted raw between braces. For example, body(1, "\"blacklist\":[]")
     * gives {"success":1,"data":{"blacklist":[]}}.
     */
    private fun body(success: Int, data: String) = MockResponse().setBody("""{"success":$success,"data":{$data}}""")

    @Test
    fun successStoresModelAndRedirectAsEndpoint() {
        assertEquals("completed", fetch(body(1, """"unlogged_action":{"redirect":"https://portal.example/home"}""")))
        assertEquals("https://portal.example/home", CONSTANTS.ENDPOINT)
        assertEquals(1, CONSTANTS.MODEL!!.success)
        val request = server.takeRequest()
        assertEquals("POST /configuration", "${request.method} ${request.path}")
        assertTrue(request.body.readUtf8().contains("\"domain\":\"portal.example\""))

        // A later success without unlogged_action must clear the endpoint the first fetch stored,
        // not keep it.
        assertEquals("completed", fetch(body(1, """"blacklist":[]""")))
        assertEquals("", CONSTANTS.ENDPOINT)
    }

    @Test
    fun otherSuccessNon2xxAndTransportFailureCallOnError() {
        val redirect = """"unlogged_action":{"redirect":"https://portal.example/home"}"""
        assertEquals("error", fetch(body(0, redirect)))
        assertEquals("error", fetch(body(1, redirect).setResponseCode(500)))
        // After shutdown no connection can be made, so the empty MockResponse is never served and
        // the error comes from the transport failure.
        server.shutdown()
        assertEquals("error", fetch(MockResponse()))
        assertEquals("", CONSTANTS.ENDPOINT)
        assertNull(CONSTANTS.MODEL)
    }
}
