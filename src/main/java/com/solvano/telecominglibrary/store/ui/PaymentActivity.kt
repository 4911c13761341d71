/*
 * Hosts a web-based subscription store: the page at the URL passed in the intent is loaded into a
 * WebView, its links are handed to outside apps, and its scripts call back into Kotlin through the
 * "Android" bridge. Taps on subscribe, close and code entry go to PaymentViewModel, whose LiveData
 * events drive the spinner, toasts, the page's code-error hook and finishing. Plan data from the
 * intent is pushed into the page each time a page finishes loading. On leaving, the completion
 * held by StoreManager is told whether the user may proceed, which depends on success and the
 * mandatory flag.
 */
package com.solvano.telecominglibrary.store.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.lifecycle.Observer

import com.solvano.telecominglibrary.R
import com.solvano.telecominglibrary.analytics.TelecomingAnalytics
import com.solvano.telecominglibrary.base.BaseActivity
import com.solvano.telecominglibrary.extensions.fromJSON
import com.solvano.telecominglibrary.extensions.fullScreen
import com.solvano.telecominglibrary.extensions.retrieveQueryParameter
import com.solvano.telecominglibrary.real_time.RealTimeManager
import com.solvano.telecominglibrary.store.analytics.StoreAction
import com.solvano.telecominglibrary.store.analytics.StoreScene
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.models.WebCodeResponse
import com.solvano.telecominglibrary.store.models.WebSubscriptionResponse
import com.google.gson.Gson

class PaymentActivity : BaseActivity() {
    private var url: String = ""
    private var jsData: String = ""
    /**
     * Created lazily because application is only available once the activity is attached.
     */
    private val storeManager: StoreManager by lazy { StoreManager.getInstance(application) }
    private val realTimeManager: RealTimeManager by lazy { RealTimeManager.getInstance() }
    private val viewModel: PaymentViewModel by lazy { PaymentViewModel(application, storeManager) }
    /**
     * Computed on first use and then cached, so it must not be read before onCreate sets url; a
     * URL without dsn_id gives an empty string.
     */
    val dsnID: String by lazy { Uri.parse(url).getQueryParameter("dsn_id") ?: "" }
    private var mandatory: Boolean = false
    var onResult: ((Int, Int, Intent?) -> Unit)? = null

    private fun close() {
        // Reports the close to RealTimeManager for the card scene, then finishes as not
        // successful.
        realTimeManager.action(StoreAction.Close.action, StoreScene.Card.scene, url.retrieveQueryParameter("dsn_id"))
        finishWithResult(false)
    }

    /**
     * Finishing and the completion run on the UI thread because close can be reached from the
     * JavaScript bridge thread. Success reports true; otherwise the completion gets the inverse of
     * mandatory, so closing a mandatory store reports false and an optional one reports true.
     */
    private fun finishWithResult(success: Boolean) {

        runOnUiThread {
            this@PaymentActivity.finish()
            storeManager.getCompletion()?.let {
                if (success) {
                    it(true)
                } else {
                    it(!mandatory)
                }
            }
        }
    }

    private fun bindViewModel() {
        // Fires after a purchase that succeeds with true, or once a code check leaves the stored
        // subscription active.
        viewModel.onFinishActivity.observe(
            this@PaymentActivity,
            Observer { finishWithResult(true) })
        // The posted message is not displayed; a fixed error string is shown instead.
        viewModel.onToastShow.observe(
            this@PaymentActivity,
            Observer { Toast.makeText(this@PaymentActivity, R.string.error_title, Toast.LENGTH_SHORT).show() })
        // While loading, the spinner shows and the WebView is disabled so the page cannot be
        // tapped.
        viewModel.onLoadingShow.observe(this@PaymentActivity, Observer {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) VISIBLE else INVISIBLE
            findViewById<WebView>(R.id.webview).isEnabled = !it
        })
        // Calls the page's own error hook only if window.Appquiles exists, so a page without it
        // raises no script error.
        viewModel.onCodeErrorShow.observe(this@PaymentActivity, Observer {
            findViewById<WebView?>(R.id.webview)?.evaluateJavascript(
                "window.Appquiles && " +
                        " Appquiles.showCodeError()", NoOpValueCallback
            )
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to onResult when one has been assigned.
        onResult?.invoke(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and closes the store only at its first page.
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            close()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreen()
        TelecomingAnalytics.track(StoreScene.Store)
        // url must be set before dsnID is first read at checkCode below, since dsnID caches its
        // first value.
        url = intent.getStringExtra("webview_url_extra") ?: ""
        intent.getStringExtra("video_url_extra")
        jsData = intent.getStringExtra("js_data_extra") ?: ""
        // Defaults to true when the caller did not pass the extra.
        mandatory = intent.getBooleanExtra("mandatory", true)
        setContentView(R.layout.activity_payment)
        findViewById<WebView>(R.id.webview).loadUrl(url)
        findViewById<WebView>(R.id.webview).webViewClient = StoreWebViewClient(
            context = this,
            progressBar = findViewById(R.id.progressBar),
            dataJS = jsData
        )
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        // Exposes WebAppInterface to page scripts as the global Android object; this relies on
        // JavaScript being enabled above.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(
            WebAppInterface(
                context = this,
                viewModel = viewModel
            ), "Android"
        )
        bindViewModel()
        // Checks the stored code at once, so a user whose subscription is already active leaves
        // before using the store.
        viewModel.checkCode(dsnID)
        realTimeManager.scene(StoreScene.Card.scene, url.retrieveQueryParameter("dsn_id"))
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        findViewById<TextView>(R.id.sandboxTextview).visibility = if (storeManager.isSandbox()) VISIBLE else INVISIBLE
    }

    internal class StoreWebViewClient(
        private val context: Context,
        private val progressBar: ProgressBar,
        private val dataJS: String
    ) : WebViewClient() {

        /**
         * After each load the page is shown again and the plan data is passed in; dataJS is
         * inserted as raw script text, so it must be a valid JavaScript expression such as a JSON
         * literal.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.visibility = VISIBLE
            progressBar.visibility = INVISIBLE
            view?.evaluateJavascript(
                "window.Appquiles && " +
                        " Appquiles.setSubscriptionPlans(" +
                        dataJS +
                        ")", NoOpValueCallback
            )
        }

        /**
         * Hides the page while it loads, paired with onPageFinished, which shows it again.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            view?.visibility = INVISIBLE
            progressBar.visibility = VISIBLE
        }

        // Links are opened outside the web view
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Every request goes to an ACTION_VIEW intent; returning true stops the WebView from
            // loading it, even when the request or its URL is null and nothing opens.
            val intent = Intent(Intent.ACTION_VIEW)

            request?.url?.let {
                intent.data = Uri.parse(it.toString())
                context.startActivity(intent)
            }
            return true
        }
    }

    /**
     * Methods marked JavascriptInterface are called by page scripts on a WebView background
     * thread, not the UI thread.
     */
    internal class WebAppInterface(private val context: Context, private val viewModel: PaymentViewModel) {

        @JavascriptInterface
        fun clickClose(event: String) {
            // Ignored while a request is loading, so a close cannot interleave with a running
            // purchase or code check.
            if (viewModel.onLoadingShow.value == true) {
                return
            }
            TelecomingAnalytics.track(StoreAction.SkipFreeTrial)
            if (context is PaymentActivity) {
                context.close()
            }

        }

        @JavascriptInterface
        fun clickRestore(event: String) {

        }

        @JavascriptInterface
        fun clickSubscribe(event: String) {
            // Ignored while loading, so repeated taps cannot start a second purchase.
            if (viewModel.onLoadingShow.value == true) {
                return
            }
            // event is JSON from the page; when parsing yields no object or no id, the literal
            // "undefined" is sent as the identifier.
            val response = Gson().fromJSON(event, WebSubscriptionResponse::class.java)
            TelecomingAnalytics.track(StoreAction.FreeTrial)
            viewModel.purchase(
                if (context is PaymentActivity) context.dsnID else "",
                response?.id ?: "undefined",
                context as PaymentActivity
            )
        }

        @JavascriptInterface
        fun checkCode(event: String) {
            // A missing code is sent as an empty string; unlike the other handlers, this one runs
            // even while loading.
            val response = Gson().fromJSON(event, WebCodeResponse::class.java)
            viewModel.checkCode(
                if (context is PaymentActivity) context.dsnID else "",
                response?.code ?: ""
            )
        }
    }
}
