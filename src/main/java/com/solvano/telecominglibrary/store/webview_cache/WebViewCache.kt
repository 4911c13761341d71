package com.solvano.telecominglibrary.store.webview_cache

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Loads url in an off-screen web view so the page is cached, and calls onLoaded when it has
 * finished loading.
 */
class WebViewCache(url: String, context: Context, onLoaded: () -> Unit) {

    private val webView = WebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                onLoaded()
            }
        }
        webView.loadUrl(url)
    }
}
