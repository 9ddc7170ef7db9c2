/*
 * Sets up every Robolectric test of the app. Before each test it makes sure the server process is
 * running, gives the device an ANDROID_ID and installs a proxy WebView provider. Subclasses use
 * idleUntil to let the main looper deliver Volley answers, offline to run a block without
 * connectivity, and alert and openDialog to read Utils.showAlert dialogs. They call WebViewClient
 * callbacks by hand with request and hostNotFound. The server process is kept in the companion
 * object, so it outlasts single tests.
 */
package com.fensator.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.net.Socket

/**
 * The Android host's part: a device with an ANDROID_ID, the stand-in server and the main looper.
 * Conscrypt is off: put first, it breaks the JDK's TLS that Volley uses here.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppHost {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() {
        // Runs before each test, so a server stopped by one test is started again for the next.
        startServer()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // Robolectric has no WebView provider (a phone's is Chromium's); this stand-in parses a file
        // chooser's result as that one does, for WebChromeClient.FileChooserParams.parseResult.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = (args?.getOrNull(1) as Intent?)?.data
            // Only parseFileChooserResult with RESULT_OK and an Intent that carries data returns a
            // one-element array; RESULT_CANCELED, an Intent without data or any other Statics
            // method gives null.
            if (method.name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        // WebViewFactory hands out this static when it is set, so WebView code asking for its
        // provider gets the proxy instead of loading one.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    /** Runs the main looper, as the device would, until [done] or [seconds] have passed. */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // done is checked after each idle, so a condition already true returns true after a
            // single pass even with seconds set to 0.
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Runs [block] with the device offline. */
    fun offline(block: () -> Unit) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        block()
        shadowOf(connectivity).setActiveNetworkInfo(network)
    }

    /**
     * ShadowDialog keeps only the latest dialog; once that one is dismissed this gives null even
     * if an older dialog still shows.
     */
    fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the app's alert (Utils.showAlert) on screen, if any. */
    fun alert(): String? = openDialog()?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    companion object {
        private var server: Process? = null

        init {
            Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        }

        fun startServer() {
            if (server?.isAlive == true) return
            // The server runs as a separate java process launched straight from its source file;
            // its output and errors go to target/server.log.
            server = ProcessBuilder("java", "stubs/AppServer.java").redirectErrorStream(true).redirectOutput(java.io.File("target/server.log")).start()
            val end = System.currentTimeMillis() + 60_000
            while (!serverUp()) {
                // check throws IllegalStateException when the process has exited or 60 seconds
                // have passed, so a server that cannot start fails the test rather than hanging
                // it.
                check(server!!.isAlive && System.currentTimeMillis() < end) { "the stand-in server did not start" }
                Thread.sleep(100)
            }
        }

        fun stopServer() {
            server?.destroy()
            server?.waitFor()
            server = null
        }

        private fun serverUp() = try {
            // A connection that opens counts as up; a refused connection or an unresolved host
            // name, both IOExceptions, count as down.
            Socket("i.appserver.example", 443).close(); true
        } catch (e: java.io.IOException) {
            false
        }
    }
}
