/*
 * Hosts one full-screen WebView that shows the page named by the launching intent's "URL" extra.
 * onCreate inflates the layout and calls initView, which binds the views and hands the URL to
 * loadWebView; that method sets up the WebView, its chrome and view clients, and the reload
 * controls. File uploads start in onShowFileChooser, which parks the page's callback in filePath
 * and opens a system picker; mStartActivityResult later passes the picked URIs back through that
 * same field. Page callbacks switch between progressBar and the llReload panel, the reload icon
 * rebuilds the activity, and a swipe reloads the page in place.
 */
package com.fensator.app.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fensator.app.R
import com.fensator.app.utility.Utils

class CommonActivity : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var llReload: LinearLayout
    lateinit var simpleSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var ivReload: ImageView

    /**
     * Holds the WebView's upload callback between onShowFileChooser and the picker result, the
     * only link between the two.
     */
    var filePath: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity is started.
     */
    var mStartActivityResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultCallback<ActivityResult?> {
            if (it == null) {
                return@ActivityResultCallback
            }
            if (it.resultCode == Activity.RESULT_CANCELED) {
                if (filePath != null) {
                    filePath!!.onReceiveValue(null)
                }
            } else if (it.resultCode == Activity.RESULT_OK) {
                if (filePath == null) {
                    return@ActivityResultCallback
                }
                // parseResult reads the picked URIs from the result intent, so one picked file
                // becomes a one-element array.
                filePath!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        it.resultCode,
                        it.data
                    )
                )
                // Cleared once answered, so a later result cannot reach a callback the WebView has
                // already received.
                filePath = null
            }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // hide the action bar -----------------------------------------------------
        supportActionBar?.hide()
        // fetch control on xml -----------------------------------------------------
        initView()
    }

    private fun initView() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        llReload = findViewById(R.id.llRelaod)
        simpleSwipeRefreshLayout = findViewById(R.id.simpleSwipeRefreshLayout)
        ivReload = findViewById(R.id.ivReload)
        // load web view -----------------------------------------------------
        val mUrl: String? = intent.extras?.getString("URL")
        // Requires the caller to put a "URL" string extra in the intent; without it the !! throws
        // before anything loads.
        loadWebView(mUrl!!)
    }

    fun loadWebView(mUrl: String) {

        webView.settings.javaScriptEnabled = true
        // With a wide viewport, overview mode zooms a page laid out for a wide screen out to fit
        // the screen.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowContentAccess = true
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept for mStartActivityResult, which answers it once the picker returns.
                filePath = filePathCallback

                // fileChooserParams is ignored, so the page's accepted types and
                // multiple-selection flag are not passed to the picker.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*" // set MIME type to filter
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                mStartActivityResult.launch(intent)
                // Returning true tells the WebView the app will answer the upload through
                // filePath.
                return true
            }
        }

        // Lets scripts open windows without a user gesture; DOM storage backs the page's
        // localStorage and sessionStorage.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true

        // load url on webView -----------------------------------------------------
        webView.loadUrl(mUrl)

        // Downloads are handed to another app, if one handles the URL.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            try { startActivity(i) } catch (e: ActivityNotFoundException) { }
        }
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler,
                host: String,
                realm: String
            ) {
                handler.proceed(
                    "",
                    ""
                )
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // This callback also fires for failed subresources; only the main page's failure
                // shows the reload panel.
                if (!request.isForMainFrame) return
                progressBar.visibility = View.GONE
                llReload.visibility = View.VISIBLE
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new load hides any reload panel left by an earlier failure and shows the
                // spinner until onPageFinished or onReceivedError hides it.
                llReload.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                view.clearCache(true)
                webView.requestLayout()
                // Hides the spinner whether the load succeeded or not; a main-frame failure has
                // already shown llReload.
                progressBar.visibility = View.GONE
            }
        }

        // recreate() runs onCreate again, which reads the same intent extra, so the reload icon
        // returns to the starting URL rather than the page currently shown.
        ivReload.setOnClickListener {
            val utils = Utils()
            if (utils.isNetworkAvailable(this)) {
                simpleSwipeRefreshLayout.isEnabled = true
                recreate()
            } else {
                // With no network the activity stays as it is and only an alert is shown.
                utils.showAlert(this, getString(R.string.network_problem))
            }
        }
        simpleSwipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once because progressBar, shown from onPageStarted,
            // reports the reload; webView.reload() reloads the current page, not the starting URL.
            simpleSwipeRefreshLayout.isRefreshing = false
            webView.reload()
        }
    }

}
