/*
 * Keeps the app's subscription and launch state in one SharedPreferences file, through static
 * companion functions that each open that file from the given Context and read or write a single
 * key. Writes go through apply(), so they reach disk asynchronously, while later reads in the same
 * process already see them. saveSubscription stores an expiry timestamp together with a SKU, and
 * isSubscriptionActive later compares that timestamp with the current time. trackFirstOpen moves
 * the first-open flag forward on each launch.
 */
package com.solvano.telecominglibrary.store.persistence

import android.content.Context
import android.content.SharedPreferences
import java.util.Date

public class StoreSharedPreferences {

    companion object {
        /**
         * Used as the mode in every getSharedPreferences call; 0 is the value of
         * Context.MODE_PRIVATE.
         */
        private var privateMode = 0
        private var prefName: String = "com.solvano.vpn"

        private fun getNextCheck(context: Context): Long {
            val pref = context.getSharedPreferences(prefName, privateMode)
            // Defaults to 0 when nothing is saved, so isSubscriptionActive returns false until
            // saveSubscription has run.
            return pref.getLong("next_check", 0)
        }

        private fun saveNextCheck(context: Context, nextCheck: Long) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putLong("next_check", nextCheck).apply()
        }

        fun saveCode(context: Context, code: String) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putString("connection_code_key", code).apply()
        }

        fun getCode(context: Context): String {
            val pref = context.getSharedPreferences(prefName, privateMode)
            // The Elvis fallback turns a null result into an empty string, so callers never
            // receive null.
            return pref.getString("connection_code_key", "") ?: ""
        }

        fun saveSubscription(context: Context, sku: String, nextCheck: Long) {
            // Expiry and SKU are written as two separate apply() edits, not as one combined edit.
            saveNextCheck(context, nextCheck)
            saveSku(context, sku)
        }

        fun getFirstOpen(context: Context): Boolean {
            val pref = context.getSharedPreferences(prefName, privateMode)
            return pref.getBoolean("first_open_key", true)
        }

        fun saveFirstOpen(context: Context, firstOpen: Boolean) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putBoolean("first_open_key", firstOpen).apply()
        }

        fun setHMS(context: Context, isHMS: Boolean) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putBoolean("is_hms_key", isHMS).apply()
        }

        fun isHMS(context: Context): Boolean {
            val pref = context.getSharedPreferences(prefName, privateMode)
            return pref.getBoolean("is_hms_key", false)
        }

        fun isPremiumActive(context: Context): Boolean {
            val pref = context.getSharedPreferences(prefName, privateMode)
            return pref.getBoolean("is_premium_active", false)
        }

        fun savePremiumActive(context: Context, value: Boolean) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putBoolean("is_premium_active", value).apply()
        }

        fun saveSku(context: Context, sku: String) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            pref.edit().putString("sku_token", sku).apply()
        }

        fun getSku(context: Context): String {
            val pref = context.getSharedPreferences(prefName, privateMode)
            // A missing key yields the empty default.
            return pref.getString("sku_token", "").toString()
        }

        fun trackFirstOpen(context: Context) {
            val pref = context.getSharedPreferences(prefName, privateMode)
            // On the first launch the key is absent and true is written; on the second launch the
            // stored true becomes false; after that the false stays unchanged. Example: calls on
            // launches 1, 2 and 3 leave true, false, false.
            if(pref.contains("first_open_key") && pref.getBoolean("first_open_key", false)) {
              saveFirstOpen(context, false)
            } else if(!pref.contains("first_open_key")) {
                saveFirstOpen(context, true)
            }
        }

        fun isSubscriptionActive(context: Context): Boolean {
            // The stored value is compared as epoch milliseconds: a value one hour ahead of
            // Date().time gives true, and the default 0 gives false.
            return getNextCheck(context) > Date().time
        }
    }
}
