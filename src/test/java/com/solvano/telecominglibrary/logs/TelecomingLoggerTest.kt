/*
 * Checks that TelecomingLogger.log posts one event to a mock server given through the events.url
 * property. The singletons are reset after the property is set, and again in tearDown, so each
 * test builds them with its own setting. The server answers 500, and the test then checks that the
 * logger sends no second request.
 */
package com.solvano.telecominglibrary.logs

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solvano.resetSingletons
import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.logs.remote.TelecomingLoggerEndpoint
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class TelecomingLoggerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("events.url")
        server.shutdown()
        resetSingletons()
    }

    @Test
    fun logPostsEventOnceWithCallerFrame() {
        server.enqueue(MockResponse().setResponseCode(500))
        System.setProperty("events.url", server.url("/").toString())
        resetSingletons()
        // Level 2 is the frame right above log(): this test method.
        TelecomingLogger.getInstance().log("evt", TelecomingLoggerEndpoint.Error, "t", "e", "p", "x", "d", 2)
        // stackTrace[1] is this test method at this line, and one less is the line of the log call
        // just above. The body must report that line as code_linenum, so adding any line between
        // the two breaks the expected value.
        val line = Thread.currentThread().stackTrace[1].lineNumber - 1

        val request = server.takeRequest(10, SECONDS)!!
        assertEquals("POST", request.method)
        // The middle segment varies, so only the shape is matched: /event/<anything>/evt/error,
        // with the Error endpoint written in lower case.
        assertTrue(request.path, request.path!!.matches(Regex("/event/[^/]+/evt/error")))
        val body = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
        // Checked first so that the user_id comparison below cannot pass by matching two empty
        // strings.
        assertTrue(TelecomingAnalytics.appUID.isNotEmpty())
        mapOf(
            "user_id" to TelecomingAnalytics.appUID, "entity_type" to "t", "entity_id" to "e",
            "payload" to "p", "error_id" to "x", "error_desc" to "d",
            "code_filename" to "TelecomingLoggerTest.kt", "code_function" to "logPostsEventOnceWithCallerFrame",
            "code_linenum" to line.toString()
        ).forEach { (key, value) -> assertEquals(key, value, body[key]?.asString) }

        // A failed reply is dropped: no retry, no crash when its callback runs.
        Thread.sleep(300)
        // The sleep gives the 500 reply time to arrive. Idling the main looper then runs any
        // callback it posted before the last check for a retry.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(server.takeRequest(300, MILLISECONDS))
    }
}
