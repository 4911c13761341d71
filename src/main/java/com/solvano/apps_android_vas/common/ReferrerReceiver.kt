/*
 * Logs the "referrer" string extra of each received broadcast; a missing extras bundle or key is
 * logged as null.
 */
package com.solvano.apps_android_vas.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class ReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        val extras: Bundle? = intent.extras
        val referrer: String? = extras?.getString("referrer")
        Log.i("Home", "Referrer is: $referrer")
    }
}
