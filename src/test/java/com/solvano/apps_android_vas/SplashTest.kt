/*
 * Robolectric tests of SplashActivity's update and configuration flow against the stub servers,
 * fed from a temporary copy of stubs/data. In that copy, store.json is edited so the minimum
 * version code is 2 and the recommended one is 3. Each test sets StoreConstants.VERSION_CODE, or
 * leaves it as startup set it, to choose which update dialog appears. The helpers end the splash
 * video, wait for a dialog with a given title and check its texts, and tap its button. tearDown
 * restores the shared statics and properties.
 */
package com.solvano.apps_android_vas

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProviders
import com.solvano.apps_android_vas.common.constants.CONSTANTS
import com.solvano.apps_android_vas.scenes.home.HomeActivity
import com.solvano.apps_android_vas.scenes.splash.SplashActivity
import com.solvano.apps_android_vas.scenes.splash.SplashViewModel
import com.solvano.idleUntil
import com.solvano.resetSingletons
import com.solvano.stubs.servers.StubServers
import com.solvano.telecominglibrary.store.constants.StoreConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var servers: StubServers
    /**
     * A fresh directory for each test instance, so the copied files never clash with an earlier
     * run.
     */
    private val data = Files.createTempDirectory("vas-data").toFile()

    @Before
    fun setUp() {
        resetSingletons()
        CONSTANTS.ENDPOINT = ""
        File("stubs/data").listFiles()!!.forEach { it.copyTo(File(data, it.name)) }
        val store = File(data, "store.json")
        // The patterns match whatever number follows each key, but only with exactly one space
        // after the colon.
        store.writeText(store.readText().replace(Regex("\"min_version_code\": \\d+"), "\"min_version_code\": 2")
            .replace(Regex("\"recommended_version_code\": \\d+"), "\"recommended_version_code\": 3"))
        // Set before the servers start, so they serve the edited copy.
        System.setProperty("stubs.data", data.path)
        servers = StubServers.start()
    }

    @After
    fun tearDown() {
        servers.stop()
        data.deleteRecursively()
        resetSingletons()
        listOf("store.url", "vas.url", "events.url", "realtime.url", "vas.domain", "stubs.data").forEach { System.clearProperty(it) }
        StoreConstants.VERSION_CODE = 0
        CONSTANTS.ENDPOINT = ""
        CONSTANTS.MODEL = null
    }

    private fun start(): SplashActivity = end(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    private fun end(splash: SplashActivity): SplashActivity {
        val video = splash.findViewById<VideoView>(R.id.videoView)
        // After the pause, the completion listener is expected to put the video back into the
        // START state.
        video.pause()
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        return splash
    }

    private fun dialog(title: String, message: Int, button: Int): AlertDialog {
        var shown: AlertDialog? = null
        // Dialogs appear after replies arrive on other threads, so the looper is polled for up to
        // 20 s for a showing dialog with this exact title.
        idleUntil(20_000) {
            shown = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf {
                it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == title
            }
            shown != null
        }
        val app = shown!!.context
        assertEquals(app.getString(message), shown!!.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(app.getString(button), shown!!.getButton(DialogInterface.BUTTON_POSITIVE).text)
        return shown!!
    }

    private fun tap(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running 600 ms of main-looper time lets work the click posts with a delay take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private fun assertOpensHome(splash: SplashActivity) {
        // peek leaves the intent in place for the next line to consume.
        idleUntil(20_000) { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // The endpoint is expected to be the redirect from the stub configuration.
        assertEquals("https://portal.example/home", CONSTANTS.ENDPOINT)
    }

    @Test
    fun forceWinsOverVasErrorThenCheckAgainGivesErrorWhoseRetryOpensHome() {
        // An unknown domain makes the configuration fetch fail. The force dialog is still expected
        // to show first, with the video paused.
        System.setProperty("vas.domain", "unknown.example")
        val splash = start()
        val force = dialog("Update required", R.string.splash_alert_subtitle_force, R.string.splash_alert_accept_force)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(splash.findViewById<VideoView>(R.id.videoView)).currentVideoState)

        // Version 3 meets the recommended code, so checking again shows no update dialog and the
        // connection error appears.
        StoreConstants.VERSION_CODE = 3
        tap(force)
        val error = dialog("Connection error", R.string.error_subtitle, R.string.error_retry)

        // Clearing the domain lets the retry use the default one, which succeeds.
        System.clearProperty("vas.domain")
        tap(error)
        assertOpensHome(splash)
    }

    @Test
    fun comingBackToTheSplashChecksAgainAndOpensHomeOnce() {
        StoreConstants.VERSION_CODE = 2
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        val viewModel = ViewModelProviders.of(splash).get(SplashViewModel::class.java)
        // Reads private LiveData fields by reflection and records each state they deliver.
        val fetched = listOf("initConfiguration", "vasConfiguration").map { name ->
            val states = mutableListOf<Any?>()
            @Suppress("UNCHECKED_CAST")
            (SplashViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(viewModel) as LiveData<Any?>)
                .observeForever { states += it }
            states
        }
        idleUntil(20_000) { fetched.all { it.size == 1 } }
        controller.pause().stop().restart().start().resume()
        // Returning to the activity is expected to fetch both a second time.
        idleUntil(20_000) { fetched.all { it.size == 2 } }
        end(splash)
        tap(dialog("Update available", R.string.splash_alert_subtitle_weak, R.string.splash_alert_accept_weak))
        assertOpensHome(splash)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling further must start no second HomeActivity.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun weakContinuesAsNoneAndOpensHome() {
        // Version 2 meets the minimum but not the recommended code, which gives the weak dialog.
        StoreConstants.VERSION_CODE = 2
        val splash = start()
        tap(dialog("Update available", R.string.splash_alert_subtitle_weak, R.string.splash_alert_accept_weak))
        assertOpensHome(splash)
    }
}
