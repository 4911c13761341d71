package com.solvano.apps_android_vas.common.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvano.apps_android_vas.R
import com.solvano.apps_android_vas.common.widgets.ErrorView
import com.solvano.apps_android_vas.scenes.home.HomeActivity
import com.solvano.telecominglibrary.extensions.visible

class VasWebViewClient(private val activity: HomeActivity) : WebViewClient() {

    /**
     * A failed load still finishes, so the error view is kept until the next page starts.
     */
    private var failed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        failed = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!failed) {
            activity.findViewById<ErrorView>(R.id.errorView).visibility = View.GONE
        }
    }

    /**
     * Called for the main page only: since API 23 the request-based overload forwards here just
     * for the main frame.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        failed = true
        val errorView = activity.findViewById<ErrorView>(R.id.errorView)
        errorView.setupType(
            when (errorCode) {
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> ErrorView.ErrorType.Disconnected
                else -> ErrorView.ErrorType.Default
            }
        )
        errorView.visible()
    }
}
