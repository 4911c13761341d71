/*
 * Discards script results from evaluateJavascript calls whose return value is unused.
 */
package com.solvano.telecominglibrary.store.ui

import android.webkit.ValueCallback

internal object NoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
