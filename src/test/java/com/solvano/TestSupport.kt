package com.solvano

import android.os.Looper
import com.solvano.telecominglibrary.logs.TelecomingLogger
import com.solvano.telecominglibrary.real_time.RealTimeManager
import com.solvano.telecominglibrary.store.manager.StoreManager
import org.robolectric.Shadows.shadowOf

/**
 * Forgets the process-wide instances, so each test builds them again from its own settings.
 */
fun resetSingletons() {
    for (type in listOf(StoreManager::class.java, RealTimeManager::class.java, TelecomingLogger::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Runs the main looper until the condition holds, as the device would while network replies
 * arrive on other threads; fails after the timeout.
 */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
