/*
 * Checks that TelecomingAnalytics.track passes scene and action events to AppsFlyer. It does this
 * by turning on the AppsFlyer debug log and reading the requests it prints back through
 * Robolectric's ShadowLog.
 */
package com.solvano.telecominglibrary.analytics

import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solvano.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TelecomingAnalyticsTest {
    // AppsFlyer's debug log prints each event's prepared request: {"eventName":..,"eventValue":..}
    private fun sentValue(event: String) = ShadowLog.getLogs().map { it.msg }
        .filter { it.contains(": preparing data: {") }
        .map { Gson().fromJson(it.substringAfter("preparing data: "), JsonObject::class.java) }
        .firstOrNull { it["eventName"]?.asString == event }?.get("eventValue")?.asString

    @Test
    fun trackSendsScenesAndActionsToAppsFlyer() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        try {
            TelecomingAnalytics.track(object : TelecomingScene { override val scene = "menu" }, "k" to "v")
            TelecomingAnalytics.track(object : TelecomingAction { override val action = "play" }, "k" to "v")
            // Sending is asynchronous, so the log is polled until both events appear, with a
            // 20_000 limit passed explicitly.
            idleUntil(20_000) { sentValue("scene_menu") != null && sentValue("action_play") != null }
            // Key and value are the prefixed name; the payload goes to Firebase only.
            assertEquals("{\"scene_menu\":\"scene_menu\"}", sentValue("scene_menu"))
            assertEquals("{\"action_play\":\"action_play\"}", sentValue("action_play"))
        } finally {
            // Switched off in finally so that a failed assertion cannot leave the shared AppsFlyer
            // singleton logging in later tests.
            AppsFlyerLib.getInstance().setDebugLog(false)
        }
    }
}
