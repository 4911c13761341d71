/*
 * Hosts the app's single WebView. onCreate adds it to webViewContainer and calls setupView, which
 * wires up the clients, settings, the "Android" JavaScript bridge, the endpoint load and the
 * download listener. VasWebChromeClient handles full-screen content by sharing the activity's
 * customView field to swap the WebView for customViewContainer and back. A download first stores
 * its URL and asks for storage permission; the permission result then hands that URL to
 * DownloadManager.
 */
package com.solvano.apps_android_vas.scenes.home

import android.Manifest
import android.app.DownloadManager
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.solvano.apps_android_vas.R
import com.solvano.apps_android_vas.common.constants.CONSTANTS
import com.solvano.apps_android_vas.common.webview.VasWebInterface
import com.solvano.apps_android_vas.common.webview.VasWebViewClient
import com.solvano.apps_android_vas.common.widgets.ErrorView
import com.solvano.telecominglibrary.base.BaseActivity
import com.solvano.telecominglibrary.extensions.visible
import com.solvano.telecominglibrary.logs.Logger
import com.solvano.telecominglibrary.store.manager.StoreManager

class HomeActivity : BaseActivity() {

    /**
     * Holds the URL of the latest download until the permission result arrives; a second download
     * before then overwrites it.
     */
    private var downloadUrl = ""

    /**
     * Created on first access, which is addWebViewToContainer during onCreate; if building it on
     * the activity context throws Resources.NotFoundException, it is built on the application
     * context instead.
     */
    val homeWebView: WebView by lazy {
        try {
            WebView(this)
        } catch (e: Resources.NotFoundException) {
            WebView(applicationContext)
        }
    }
    /**
     * Non-null exactly while a full-screen view from VasWebChromeClient is shown; the client sets
     * and clears it.
     */
    private var customView: View? = null
    private var chromeClient: VasWebChromeClient? = null

    /**
     * Add the Main webview to the main container in the layout.
     */
    private fun addWebViewToContainer() {
        homeWebView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        findViewById<ConstraintLayout>(R.id.webViewContainer).addView(homeWebView)
    }

    private fun hideCustomView() {
        chromeClient?.onHideCustomView()
    }

    private fun hasCustomView(): Boolean = customView != null

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     */
    private fun escapeForJs(value: Any?): String =
        value.toString().replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Tells whether the given page URL has the same scheme, host and port as the app endpoint.
     */
    private fun isEndpointOrigin(url: String?): Boolean {
        if (url == null) return false
        val page = Uri.parse(url)
        val endpoint = Uri.parse(CONSTANTS.ENDPOINT)
        // A URL without an explicit port reports -1, so the same host written with and without its
        // default port does not match.
        return page.scheme.equals(endpoint.scheme, ignoreCase = true) &&
            page.host.equals(endpoint.host, ignoreCase = true) &&
            page.port == endpoint.port
    }

    private fun setupView() {
        // Kept in a field so hideCustomView can reach the client from onBackPressed and onStop.
        chromeClient = VasWebChromeClient(this)
        homeWebView.webChromeClient = chromeClient
        homeWebView.webViewClient = VasWebViewClient(this)
        homeWebView.settings.allowUniversalAccessFromFileURLs = false
        homeWebView.settings.allowContentAccess = true
        homeWebView.settings.allowFileAccessFromFileURLs = false
        homeWebView.settings.allowFileAccess = false
        homeWebView.settings.domStorageEnabled = true
        homeWebView.settings.javaScriptEnabled = true
        homeWebView.settings.builtInZoomControls = true
        homeWebView.settings.setSupportZoom(true)
        homeWebView.settings.loadWithOverviewMode = true
        homeWebView.settings.useWideViewPort = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            homeWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Remote debugging of page content is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // Exposed to page scripts as the global object Android; the lambda VasWebInterface runs
        // calls showPaymentCardIfNeeded and acts on the success flag it reports.
        homeWebView.addJavascriptInterface(VasWebInterface {
            val manager = StoreManager.getInstance(application)

            manager.showPaymentCardIfNeeded("view_content", "") { success ->
                if (success) {
                    // The stored username and password are injected only while the WebView shows a
                    // page on the endpoint's scheme, host and port, so pages from other origins
                    // never receive them.
                    if (isEndpointOrigin(homeWebView.url)) {
                        val user = manager.getUser()
                        // escapeForJs doubles backslashes first and then escapes quotes and line
                        // breaks, so O'Neil becomes O\'Neil and stays inside its single quotes.
                        val username = escapeForJs(user.first)
                        val password = escapeForJs(user.second)
                        homeWebView.evaluateJavascript(
                            "Andromeda.Login.authorize_user_argo('$username','$password')",
                            EmptyJsResultCallback
                        )
                    }
                } else {
                    // On failure, if there is history, setInterval makes the page step back every
                    // 300 ms for as long as the page keeps running it.
                    if (homeWebView.canGoBack()) {
                        homeWebView.evaluateJavascript(
                            "setInterval(function(){history.back()},300)",
                            EmptyJsResultCallback
                        )
                    }
                }
            }
        }, "Android")

        // With an invalid endpoint nothing is loaded and the error view is shown; otherwise the
        // error view's retry link reloads the WebView.
        if (URLUtil.isValidUrl(CONSTANTS.ENDPOINT)) {
            homeWebView.loadUrl(CONSTANTS.ENDPOINT)
            Logger.log(CONSTANTS.ENDPOINT)
            findViewById<ErrorView>(R.id.errorView).setRetryOnClickListener {
                homeWebView.reload()
            }
        } else {
            findViewById<ErrorView>(R.id.errorView).visible()
        }
        homeWebView.setDownloadListener { url, _, _, _, _ ->
            downloadUrl = url
            ActivityCompat.requestPermissions(this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 1000)
        }
    }

    override fun onBackPressed() {
        when {
            // A full-screen view is closed before any history navigation, and default back
            // handling runs only when neither applies.
            hasCustomView() -> hideCustomView()
            homeWebView.canGoBack() -> homeWebView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_home)
        addWebViewToContainer()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setupView()

    }

    override fun onPause() {
        super.onPause()
        homeWebView.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Before Android 10 the download needs the storage permission; from then on it does not.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        // Reached when permission was granted, or on Android 10 and later whatever the answer; an
        // empty grantResults gives null, which counts as not granted.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file is saved in public Downloads under the URL's last path segment, so a URL ending
        // in report.pdf is saved as report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.parse(downloadUrl).lastPathSegment)
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()

    }

    override fun onResume() {
        super.onResume()
        homeWebView.onResume()
    }

    override fun onStop() {
        super.onStop()
        if (hasCustomView()) {
            hideCustomView()
        }
    }

    class VasWebChromeClient(private val activity: HomeActivity) : WebChromeClient() {

        private var videoProgressView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        override fun getVideoLoadingProgressView(): View? {
            // Inflated once on first request and reused for every later video load.
            if (videoProgressView == null) {
                videoProgressView =
                    LayoutInflater.from(activity).inflate(R.layout.video_progress, null)
            }
            return videoProgressView
        }

        override fun onHideCustomView() {
            super.onHideCustomView()

            // Nothing is shown, so there is nothing to restore; the base call above still runs.
            if (activity.customView == null) {
                return
            }

            // Locks portrait again, which onShowCustomView lifted, then hides and detaches the
            // full-screen view before telling WebView it is gone.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity.homeWebView.visibility = View.VISIBLE
            activity.findViewById<FrameLayout>(R.id.customViewContainer).visibility = View.GONE
            activity.customView?.visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.customViewContainer)
                .removeView(activity.customView)
            customViewCallback?.onCustomViewHidden()
            activity.customView = null
        }

        override fun onShowCustomView(
            view: View,
            requestedOrientation: Int,
            callback: CustomViewCallback
        ) {
            // The requested orientation is ignored; both overloads share one path.
            onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one full-screen view is kept at a time: a second one is refused at once by
            // reporting it hidden.
            if (activity.customView != null) {
                callback.onCustomViewHidden()
                return
            }

            // Unlocks orientation so full-screen content can rotate while shown.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity.customView = view
            activity.homeWebView.visibility = View.GONE
            activity.findViewById<FrameLayout>(R.id.customViewContainer).visibility = View.VISIBLE
            activity.findViewById<FrameLayout>(R.id.customViewContainer).addView(view)
            // Stored so onHideCustomView can notify WebView when the view is closed.
            customViewCallback = callback
        }
    }
}
