/*
 * A single test with no assertions that walks the chain of activities. It ends SplashActivity's
 * video, then builds each started intent as the new current activity. It stops once a dialog is
 * showing, HomeActivity is reached or 20 s pass, and then prints which of these happened. The stub
 * servers are started once for the class and stopped after all its tests.
 */
package com.solvano.apps_android_vas

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.solvano.apps_android_vas.scenes.home.HomeActivity
import com.solvano.apps_android_vas.scenes.splash.SplashActivity
import com.solvano.stubs.servers.StubServers
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as a device would, against the loopback servers in stubs/servers, and prints
 * what its screen ends up showing: a dialog's texts, or HomeActivity with the page it loaded.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Launch {
    companion object {
        /**
         * Nullable so stopServers can skip the stop when starting the servers failed.
         */
        private var servers: StubServers? = null

        @BeforeClass @JvmStatic
        fun startServers() { servers = StubServers.start() }

        @AfterClass @JvmStatic
        fun stopServers() { servers?.stop() }
    }

    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash video ends.
        shadowOf(activity.findViewById<VideoView>(R.id.videoView)).onCompletionListener.onCompletion(null)

        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity consumes the intent, so each started activity is built only
            // once.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                // Built from the intent itself, so its extras reach the next activity.
                activity = Robolectric.buildActivity(type, next).setup().get()
                // Skips the sleep, so a chain of quick hand-offs moves on at once.
                continue
            }
            // Otherwise sleeps 100 ms, giving network replies on other threads time to post their
            // results.
            if (ShadowDialog.getLatestDialog()?.isShowing == true || activity is HomeActivity) break
            Thread.sleep(100)
        }
        // A last idle runs anything posted just before the loop ended.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        when {
            // The title is looked up by appcompat's alertTitle id because the dialog is
            // appcompat's AlertDialog. A missing title, message or button prints as "null".
            dialog is AlertDialog && dialog.isShowing -> println(
                "Dialog: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text +
                    " | " + dialog.findViewById<TextView>(android.R.id.message)?.text +
                    " | [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text + "]")
            activity is HomeActivity -> println("HomeActivity " + shadowOf(activity.homeWebView).lastLoadedUrl)
            else -> println("Screen: " + activity.javaClass.simpleName + " (nothing else shown within 20 s)")
        }
    }
}
