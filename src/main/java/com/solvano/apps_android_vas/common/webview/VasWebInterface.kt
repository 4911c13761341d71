package com.solvano.apps_android_vas.common.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Exposed to the portal page. JavaScript calls arrive on a background thread, so the block is
 * posted to the UI thread.
 */
class VasWebInterface(private val viewContentAction: () -> Unit) {

    @JavascriptInterface
    fun viewContent() {
        Handler(Looper.getMainLooper()).post { viewContentAction() }
    }
}
