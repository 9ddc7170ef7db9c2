/*
 * Asks a server which page to show, loads that page in a WebView, and falls back to a reload panel
 * or the login screen when that fails. onCreate calls initView, which starts getURLFromServer when
 * a network is present. That method posts the stored user id, token and device id, then either
 * calls loadWebView with the returned url or opens LoginActivity. The WebView clients send file
 * picks and tel or whatsapp links through the one launcher, mStartActivityResult. They share
 * filePath with its result callback, and failedUrl between error calls, so a page that keeps
 * failing stops refetching after the second try.
 */
package com.fensator.app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.provider.Settings
import android.util.Log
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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.fensator.app.R
import com.fensator.app.utility.Utils
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    lateinit var llReload:LinearLayout
    lateinit var simpleSwipeRefreshLayout:SwipeRefreshLayout
    lateinit var ivReload:ImageView
    /**
     * Holds the WebView's pending file callback from onShowFileChooser until the launcher result
     * arrives. It is cleared after each delivery so a callback is answered once; during a tel or
     * whatsapp launch it is null and the result callback leaves it alone.
     */
    var filePath: ValueCallback<Array<Uri>?>? = null
    lateinit var progressBar:ProgressBar
    lateinit var webView: WebView
    /**
     * Lazy, so the Volley queue is built only on the first getURLFromServer; onDestroy checks
     * isInitialized so it never creates a queue just to stop it.
     */
    val queue = lazy { Volley.newRequestQueue(this) }
    /**
     * The last main-frame URL that failed to load, compared in onReceivedError to decide between
     * one refetch and showing the reload panel.
     */
    var failedUrl: String? = null
    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the activity reaches STARTED.
     */
    var mStartActivityResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) {

                result: ActivityResult? ->
            if (result != null) {
                // Back from a phone or WhatsApp link, the page shows again.
                webView.visibility = View.VISIBLE
                // Passing null tells the page's file input that nothing was chosen.
                if (result.resultCode == RESULT_CANCELED) {
                    filePath?.onReceiveValue(null)
                    filePath = null
                } else if (result.resultCode == Activity.RESULT_OK) {
                    if (filePath != null){
                        // parseResult turns the returned intent's data into the Uri array the
                        // page's file input expects.
                        filePath!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode,result.data))
                        filePath=null
                    }
                } else {
                    // Any result code other than cancelled or OK reloads the current page.
                    webView.reload()
                }
            }

            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        initView()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (queue.isInitialized()) queue.value.stop()
    }

    private fun initView() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        llReload = findViewById(R.id.llRelaod)
        simpleSwipeRefreshLayout = findViewById(R.id.simpleSwipeRefreshLayout)
        ivReload = findViewById(R.id.ivReload)
        val utils = Utils()
        ivReload.setOnClickListener {
            if (utils.isNetworkAvailable(this)) {
                simpleSwipeRefreshLayout.isEnabled=true
                // recreate reruns onCreate, so the whole flow restarts with a fresh token request
                // and new views.
                recreate()
            } else{
                utils.showAlert(this,"You don't have any internet connection. Please enable your internet connection")
            }
        }
        simpleSwipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner stops at once; page progress is shown by progressBar through
            // onPageStarted and onPageFinished instead.
            simpleSwipeRefreshLayout.isRefreshing=false
            webView.reload()
        }
        if (utils.isNetworkAvailable(this)){
            getURLFromServer()
        } else {
            // With no network the reload panel replaces the page, and tapping ivReload retries.
            llReload.visibility=View.VISIBLE
            webView.visibility=View.GONE
            utils.showAlert(this,"You don't have any internet connection. Please enable your internet connection")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadWebView(mUrl: String) {
        // Settings and both clients are set again on every call, since getURLFromServer can call
        // this again after a failed page.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode=true
        webView.settings.useWideViewPort = true
        webView.settings.allowContentAccess=true
        webView.settings.builtInZoomControls=true
        webView.settings.displayZoomControls=false
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Keeping the callback and returning true tells the WebView the app will answer it
                // later, from the launcher result.
                filePath = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT)
                // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to Uris that a
                // content resolver can open as a stream.
                i.type = "*/*"
                i.addCategory(Intent.CATEGORY_OPENABLE)
                mStartActivityResult.launch(i)
                return true
            }

        }
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = true
        webView.loadUrl(mUrl)
        // Downloads are handed to whatever external app handles ACTION_VIEW for the URL, if one
        // does.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val requestDownload = Intent(Intent.ACTION_VIEW)
            requestDownload.data = Uri.parse(url)
            // With no app able to view the download URL, the exception is swallowed and nothing
            // happens.
            try { startActivity(requestDownload) } catch (e: ActivityNotFoundException) { }
        }
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedHttpAuthRequest(
                view: WebView,
                handler: HttpAuthHandler,
                host: String,
                realm: String,
            ) {
                handler.proceed("", "")
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                webView.visibility = View.GONE
            }

            // On API 23 and above this also fires for sub-resources; only a failed page hides
            // itself and fetches a fresh URL from the server, or shows the reload panel if that
            // failed too.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (!request.isForMainFrame) return
                webView.visibility = View.GONE
                Log.e("Error Url",request.url.toString())
                // Example: page A fails, so failedUrl becomes A and a new URL is fetched. If the
                // server returns A again and it fails again, it now equals failedUrl and the
                // reload panel shows instead of a third request.
                if (request.url.toString() == failedUrl) {
                    llReload.visibility = View.VISIBLE
                    return
                }
                failedUrl = request.url.toString()
                getURLFromServer()
            }

            // Each page start hides the reload panel and shows the spinner; onPageFinished hides
            // the spinner again.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                llReload.visibility=View.GONE
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The true argument also clears disk files, so each finished page leaves no cache
                // behind.
                view.clearCache(true)
                webView.requestLayout()
                progressBar.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // With a null request, url.toString() yields "null", which matches neither prefix,
                // so the call falls through to the default handling.
                if (request?.url.toString().startsWith("tel:") || request?.url.toString().startsWith("whatsapp:")) {
                    val dialIntent = Intent(Intent.ACTION_VIEW)
                    dialIntent.data=Uri.parse(request?.url.toString())
                    // A phone link needs no WhatsApp; the WebView itself can load neither scheme.
                    if (request?.url.toString().startsWith("tel:") || isAppInstalled("com.whatsapp")) {
                        webView.visibility = View.GONE
                        // The page hides while the dialer or WhatsApp is open; the launcher
                        // callback shows it again on return.
                        mStartActivityResult.launch(dialIntent)
                    } else {
                        Utils().showAlert(this@MainActivity,"Whatsapp is not available in this device")
                    }
                    // Returning true stops the WebView from trying to load either scheme itself.
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

    }

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    private fun getURLFromServer() {
        val preferences = this.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE)
        // Missing preferences fall back to 0 for UserID and an empty string for FirebaseToken.
        val userID = preferences.getInt("UserID", 0)
        val fcmToken = preferences.getString("FirebaseToken", "")
        // ANDROID_ID identifies the device to the server as device_id.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val stringRequest = object : StringRequest(Method.POST, "https://i.appserver.example/api/token",
            { response: String? ->
                if (response != null && !response.isBlank()) {

                    Log.e("TokenResponse", response)
                    // The body must be a JSON object holding a Boolean "status" and a String
                    // "msg", plus a String "url" when status is true. A missing key throws
                    // JSONException and a wrong type throws ClassCastException; either is server
                    // trouble.
                    try {
                        val jsonResponse = JSONObject(response)
                        val status = jsonResponse["status"] as Boolean
                        val msg = jsonResponse["msg"] as String
                        if (status){
                            val url = jsonResponse["url"] as String
                            loadWebView(url)
                        } else {
                            // A false status means the server will not give a page for these
                            // details, so the user is sent to LoginActivity and this activity
                            // closes.
                            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                            finish()
                        }
                        webView.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        showServerTrouble()
                    }
                } else {
                    showServerTrouble()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Log.e("TokenError", "" + error.message)
                showServerTrouble()
            }) {
            // Volley sends these pairs as a form-encoded POST body; the values were captured when
            // getURLFromServer was called, not when the request runs.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["user_id"] =userID.toString()
                params["token"] = fcmToken!!
                // toString turns a null ANDROID_ID into the text "null" instead of throwing.
                params["device_id"] = androidId.toString()
                return params
            }
        }
        // Volley delivers both listeners on the main thread, which lets them change views
        // directly.
        queue.value.add(stringRequest)
    }

    // The token request failed or its answer can't be used: the page hides and the reload panel
    // shows.
    private fun showServerTrouble() {
        llReload.visibility = View.VISIBLE
        webView.visibility = View.GONE
        Utils().showAlert(this, "Something went wrong please try again")
    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history; only on its first page does it ask whether
        // to close the app.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showAlertDialog()
        }
    }

    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this, R.style.Dialog)
        builder.setTitle(null)
        builder.setIcon(R.drawable.fensator_logo)
        builder.setMessage("Do you want to close tha app?")
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity.
        builder.setPositiveButton("YES") { dialog: DialogInterface?, which: Int -> finishAffinity() }
        builder.setNegativeButton("No") { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
        }
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false)
        builder.show()
    }

}
