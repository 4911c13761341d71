/*
 * Robolectric tests of HomeActivity covering the portal load and its error view, the page's
 * JavaScript bridge working with StoreManager against the stub servers, file downloads,
 * full-screen video and back navigation. setUp clears the process-wide instances and sets
 * CONSTANTS.ENDPOINT before any activity is built. tearDown clears them again, along with the
 * server URL properties, so later tests read the defaults. Within each test the steps share one
 * activity, and each assertion depends on the state the earlier calls left behind, so reordering
 * the steps changes what they see.
 */
package com.solvano.apps_android_vas

import android.Manifest
import android.app.DownloadManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.solvano.apps_android_vas.common.constants.CONSTANTS
import com.solvano.apps_android_vas.common.webview.VasWebInterface
import com.solvano.apps_android_vas.common.widgets.ErrorView
import com.solvano.apps_android_vas.scenes.home.HomeActivity
import com.solvano.idleUntil
import com.solvano.resetSingletons
import com.solvano.stubs.servers.StubServers
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Used for string resources, system services and the shadow that records started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The portal page HomeActivity is expected to load. The second test also treats its scheme,
     * host and port as the only origin allowed to receive the login script.
     */
    private val endpoint = "https://portal.example/home"

    @Before
    fun setUp() {
        resetSingletons()
        // Set before home() runs, because the first test expects the activity to load exactly this
        // URL during setup.
        CONSTANTS.ENDPOINT = endpoint
    }

    @After
    fun tearDown() {
        resetSingletons()
        CONSTANTS.ENDPOINT = ""
        // These properties are read with defaults through System.getProperty, so clearing them
        // returns the next test to the default URLs.
        listOf("store.url", "vas.url", "events.url", "realtime.url").forEach { System.clearProperty(it) }
    }

    /**
     * setup() drives create, start and resume, so the first load has already been issued when a
     * test inspects the web view.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup()

    @Test
    fun portalLoadsAndFailuresShowErrorViewWhoseLinkReloads() {
        val home = home().get()
        // The shadow records the last loaded URL, reload and goBack counts, and the installed
        // clients.
        val web = shadowOf(home.homeWebView)
        val errorView = home.findViewById<ErrorView>(R.id.errorView)
        assertEquals(endpoint, web.lastLoadedUrl)
        assertEquals(View.GONE, errorView.visibility)
        // No file pages, and no insecure subresources in the page.
        val settings = home.homeWebView.settings
        assertFalse(settings.allowFileAccess || settings.allowFileAccessFromFileURLs || settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)

        val client = web.webViewClient
        // The error arrives before the finish, so VasWebViewClient's failed flag keeps the error
        // view visible through onPageFinished. ERROR_HOST_LOOKUP selects the Disconnected type.
        client.onReceivedError(home.homeWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", endpoint)
        client.onPageFinished(home.homeWebView, endpoint)
        assertEquals(View.VISIBLE, errorView.visibility)
        val label = errorView.findViewById<TextView>(R.id.tvError)
        val text = label.text as Spanned
        assertEquals(app.getString(R.string.error_disconnect_view_text), text.toString())
        // single() fails unless the text holds exactly one clickable span.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Retry", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // Tapping the Retry link is expected to reload the web view exactly once.
        link.onClick(label)
        assertEquals(1, web.reloadInvocations)

        // ERROR_BAD_URL is not one of the three network codes, so the Default text replaces the
        // disconnected one. No page has started, so the view stays visible.
        client.onReceivedError(home.homeWebView, WebViewClient.ERROR_BAD_URL, "bad", endpoint)
        assertEquals(app.getString(R.string.error_view_text), label.text.toString())
        // onPageStarted resets the failed flag, which lets the following finish hide the error
        // view.
        client.onPageStarted(home.homeWebView, endpoint, null)
        client.onPageFinished(home.homeWebView, endpoint)
        assertEquals(View.GONE, errorView.visibility)

        // A value that is not a URL: the new activity is expected to load nothing and to show its
        // error view straight away.
        CONSTANTS.ENDPOINT = "not an address"
        val invalid = home().get()
        assertNull(shadowOf(invalid.homeWebView).lastLoadedUrl)
        assertEquals(View.VISIBLE, invalid.findViewById<ErrorView>(R.id.errorView).visibility)
    }

    @Test
    fun viewContentShowsCardRefusalGoesBackAndLoginGoesOnlyToEndpointOrigin() {
        // StoreManager.initialize needs the loopback stub servers. They are stopped in finally, so
        // a failing assertion does not leave them running.
        val servers = StubServers.start()
        try {
            val home = home().get()
            val web = shadowOf(home.homeWebView)
            val manager = StoreManager.getInstance(app)
            var initialized: Result<*>? = null
            manager.initialize("af-uid", false, "") { initialized = it }
            // initialize answers asynchronously, so the main looper is pumped for up to 20 s until
            // the callback has stored a Result.
            idleUntil(20_000) { initialized != null }
            assertTrue(initialized!!.isSuccess)
            // The bridge object is found under the name "Android", as the activity registered it.
            val page = web.getJavascriptInterface("Android") as VasWebInterface

            page.viewContent()
            // viewContent only posts its action to the main looper, so the looper must be idled
            // before anything can be checked.
            shadowOf(Looper.getMainLooper()).idle()
            val card = shadowOf(app).nextStartedActivity
            assertEquals(PaymentActivity::class.java.name, card.component!!.className)
            assertEquals("https://cards.example/card/premium?dsn_id=101", card.getStringExtra(StoreManager.WEB_VIEW_URL_EXTRA))
            // With history available, refusing the card (completion false) is expected to inject a
            // script that calls history.back every 300 ms.
            web.setCanGoBack(true)
            manager.getCompletion()!!(false)
            assertEquals("setInterval(function(){history.back()},300)", web.lastEvaluatedJavascript)

            // A subscription that expires a minute from now makes viewContent take the login path
            // instead of opening the card.
            StoreSharedPreferences.saveSubscription(app, "", System.currentTimeMillis() + 60_000)
            // The apostrophe in the user name checks that it is escaped as \' inside the
            // single-quoted JavaScript argument.
            StoreManager::class.java.getDeclaredField("user").apply { isAccessible = true }.set(manager, Pair("ana'", "pw"))
            page.viewContent()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("Andromeda.Login.authorize_user_argo('ana\\'','pw')", web.lastEvaluatedJavascript)

            // Each URL differs from the endpoint in exactly one of host, scheme or port.
            for (other in listOf("https://other.example/home", "http://portal.example/home", "https://portal.example:8443/home")) {
                home.homeWebView.loadUrl(other)
                // Evaluating "0" first marks the last script, so any login script sent afterwards
                // would replace it. The assertion message names the URL that let it through.
                home.homeWebView.evaluateJavascript("0", null)
                page.viewContent()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(other, "0", web.lastEvaluatedJavascript)
            }
        } finally {
            servers.stop()
        }
    }

    @Test
    fun downloadFullScreenVideoAndBack() {
        val controller = home()
        val home = controller.get()
        val web = shadowOf(home.homeWebView)
        val url = "https://portal.example/files/song.mp3"
        // The content disposition is empty, so the file name has to come from the URL path, giving
        // "song.mp3".
        web.downloadListener.onDownloadStart(url, "agent", "", "audio/mpeg", 10)
        val asked = shadowOf(home).lastRequestedPermission
        // Request code 1000 asks for storage write permission. Granting it through
        // onRequestPermissionsResult is expected to queue exactly one download.
        assertEquals(1000, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        home.onRequestPermissionsResult(1000, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("song.mp3", request.destination.lastPathSegment)
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())

        val chrome = web.webChromeClient
        val container = home.findViewById<FrameLayout>(R.id.customViewContainer)
        val hidden = mutableListOf<String>()
        val video = View(home)
        // A second custom view shown while one is already up is expected to be dismissed at once,
        // so only its callback runs and the first video stays in the container.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden += "first" })
        chrome.onShowCustomView(View(home), WebChromeClient.CustomViewCallback { hidden += "second" })
        assertEquals(listOf("second"), hidden)
        assertEquals(View.GONE, home.homeWebView.visibility)
        assertEquals(View.VISIBLE, container.visibility)
        assertSame(video, container.getChildAt(0))
        assertEquals(1, container.childCount)
        // The orientation is unlocked while a video is full screen and goes back to portrait when
        // the video closes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.requestedOrientation)

        // Back while a video is showing closes it and runs the first callback, instead of
        // navigating.
        home.onBackPressed()
        assertEquals(listOf("second", "first"), hidden)
        assertEquals(View.VISIBLE, home.homeWebView.visibility)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.requestedOrientation)

        // With web history available, back is expected to go back once in the web view rather than
        // finish the activity.
        web.setCanGoBack(true)
        home.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden += "stopped" })
        // Stopping the activity while a video is showing is expected to hide the video and run its
        // callback.
        controller.pause().stop()
        assertEquals(View.GONE, container.visibility)
        assertEquals("stopped", hidden.last())
        web.setCanGoBack(false)
        // With no history left, back finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }
}
