/*
 * Tests MainActivity with or without a stored UserID. It covers the user's page and progress bar,
 * the redirect to login, the reload panel on server trouble or an offline start, and
 * pull-to-refresh. It also covers file inputs, downloads, phone and WhatsApp links, failed pages,
 * SSL and HTTP auth prompts and the back button. opened waits until the WebView has loaded some
 * URL. Page events are driven by calling the clients and listener the activity set, because
 * Robolectric's WebView records loads without fetching them.
 */
package com.fensator.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fensator.app.activity.LoginActivity
import com.fensator.app.activity.MainActivity
import com.fensator.app.utility.Utils
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class MainActivityTest : AppHost() {

    private val userPage = "https://i.appserver.example/user/7"

    private fun launch(userId: Int?) = Robolectric.buildActivity(MainActivity::class.java).also {
        // Writing inside also, before setup, lets the activity's onCreate already find the UserID.
        if (userId != null) app.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE).edit().putInt("UserID", userId).commit()
    }.setup()

    /** MainActivity of account 7, its web app loaded. */
    private fun opened() = launch(7).get().also { a -> assertTrue(idleUntil { shadowOf(a.webView).lastLoadedUrl != null }) }

    /**
     * Server trouble must end in the generic alert with the reload panel shown in place of the
     * WebView.
     */
    private fun assertTrouble(activity: MainActivity) {
        assertTrue(idleUntil { alert() != null })
        assertEquals("Something went wrong please try again", alert())
        assertEquals(View.VISIBLE, activity.llReload.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
    }

    @Test
    fun opensTheUsersWebAppWithAProgressBarWhileItLoads() {
        val activity = opened()
        assertEquals(userPage, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        // Robolectric's WebView never calls these callbacks itself, so the test calls them to see
        // the progress bar follow page start and finish.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, userPage, null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, userPage)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun signedOutUserIsSentToLogin() {
        val activity = launch(null).get()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun serverTroubleShowsTheReloadPanel() {
        stopServer()
        assertTrouble(launch(7).get())
        openDialog()!!.dismiss()
        // A server that answers with an empty body, then with an error page.
        var body = ""
        // This server binds the same loopback port 443 that the stopped server process used, so
        // the app's requests now reach it.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        // A length of 0 makes HttpExchange send a chunked body of any length; body is read on each
        // request, so changing it later changes the next answer.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.write(body.toByteArray()); it.close() }
        server.start()
        try {
            assertTrouble(launch(7).get())
            openDialog()!!.dismiss()
            body = "<html>Bad Gateway</html>"
            assertTrouble(launch(7).get())
        } finally {
            // Stopping frees port 443 so startDevice can start the usual server again for the next
            // test.
            server.stop(0)
        }
    }

    @Test
    fun offlineStartAlertsAndTheReloadIconWaitsForAConnection() {
        val offlineAlert = "You don't have any internet connection. Please enable your internet connection"
        lateinit var controller: ActivityController<MainActivity>
        offline {
            // launch runs inside offline, so onCreate already sees no active network and alerts
            // during setup, without idling.
            controller = launch(7)
            assertEquals(offlineAlert, alert())
            assertEquals(View.VISIBLE, controller.get().llReload.visibility)
            assertEquals(View.GONE, controller.get().webView.visibility)
            openDialog()!!.findViewById<View>(R.id.btnOK).performClick()
            assertNull(openDialog())
            controller.get().ivReload.performClick()
            assertEquals(offlineAlert, alert())
        }
        val activity = controller.get()
        activity.ivReload.performClick()
        // Back online, reload brings up a new activity instance whose WebView loads the user's
        // page.
        assertTrue(idleUntil { controller.get() !== activity && shadowOf(controller.get().webView).lastLoadedUrl == userPage })
    }

    @Test
    fun pullToRefreshReloadsThePage() {
        val activity = opened()
        // The listener is read from SwipeRefreshLayout's private mListener field so the refresh
        // handler runs without a swipe gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.simpleSwipeRefreshLayout, "mListener").onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun fileInputGetsThePickedFileOrNull() {
        val activity = opened()
        val answers = mutableListOf<Array<Uri>?>()
        val file = Uri.parse("content://media/external/file/3")
        // AppHost's parseFileChooserResult yields the file only for RESULT_OK; RESULT_FIRST_USER
        // and RESULT_CANCELED yield null even with a file in the Intent.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED)) {
            shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { answers += it }, null)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(activity).receiveResult(picker, result, Intent().setData(file))
        }
        // Coming back from a phone link leaves the answered chooser alone.
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request("tel:100"))
        // The phone link was started for result too, so its canceled result also reaches the
        // activity's onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Three choosers yield only two answers in all, the file and one null.
        assertArrayEquals(arrayOf(file), answers[0])
        assertEquals(listOf(null), answers.drop(1))
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun downloadIsHandedToAnotherApp() {
        val activity = opened()
        val url = "https://i.appserver.example/files/invoice.pdf"
        // The arguments are URL, user agent, content disposition, MIME type and length; empty user
        // agent and disposition still open the download.
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "", "", "application/pdf", 100)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(url, viewer.dataString)
    }

    @Test
    fun phoneLinksDialAndWhatsAppLinksNeedWhatsApp() {
        val activity = opened()
        val client = shadowOf(activity.webView).webViewClient
        val chat = request("whatsapp://send")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, chat))
        assertEquals("Whatsapp is not available in this device", alert())
        // Without WhatsApp installed nothing is started, only an alert, and the page stays on
        // screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:100")))
        // Links are started for result, so they are read from nextStartedActivityForResult rather
        // than nextStartedActivity.
        val link = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("tel:100", link.dataString)

        // Registering a package named com.whatsapp is enough for the same link to be started with
        // its URL as data.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        client.shouldOverrideUrlLoading(activity.webView, chat)
        assertEquals(chat.url, shadowOf(activity).nextStartedActivityForResult.intent.data)
    }

    @Test
    fun failedPageAsksTheServerAgainAndAuthProceedsEmpty() {
        val activity = opened()
        val client = shadowOf(activity.webView).webViewClient
        // A failing .ico request is not the main frame, so the page stays visible.
        client.onReceivedError(activity.webView, request("$userPage.ico", false), hostNotFound)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        client.onReceivedError(activity.webView, request(userPage), hostNotFound)
        assertEquals(View.GONE, activity.webView.visibility)
        // A main-frame failure hides the WebView at once, and it becomes visible again as the main
        // looper runs.
        assertTrue(idleUntil { activity.webView.visibility == View.VISIBLE })
        // The fresh URL failing too.
        client.onReceivedError(activity.webView, request(userPage), hostNotFound)
        // This time the WebView stays hidden for the whole two seconds and the reload panel shows
        // instead.
        assertFalse(idleUntil(2) { activity.webView.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, activity.llReload.visibility)

        // An untrusted-certificate error, even with no certificate object, hides the WebView as
        // well.
        client.onReceivedSslError(activity.webView, SslErrorHandler(), SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, userPage))
        assertEquals(View.GONE, activity.webView.visibility)

        var credentials: Pair<String, String>? = null
        client.onReceivedHttpAuthRequest(activity.webView, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { credentials = username to password }
        }, "i.appserver.example", "members")
        // The auth request is answered with proceed and two empty strings.
        assertEquals("" to "", credentials)
    }

    @Test
    fun backWalksThePageHistoryThenOffersToClose() {
        val activity = opened()
        shadowOf(activity.webView).setCanGoBack(true)
        // With history to go back to, back navigates the WebView instead of asking to close.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        // The negative button comes first: the activity must still be running when the next round
        // starts, and only the positive button finishes it.
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            assertFalse(activity.isFinishing)
            activity.onBackPressed()
            val dialog = openDialog() as AlertDialog
            assertEquals("Do you want to close tha app?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
            dialog.getButton(button).performClick()
            idleUntil(1) { activity.isFinishing }
        }
        assertTrue(activity.isFinishing)
    }
}
