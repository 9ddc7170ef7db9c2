/*
 * Checks CommonActivity on one instance. It loads the page from the "URL" extra, hands a picked
 * file to the page's file input and shows the reload panel only for a failed main frame. Tapping
 * reload offline alerts with network_problem; online, it brings up a new instance that loads the
 * same page.
 */
package com.fensator.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import com.fensator.app.activity.CommonActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CommonActivityTest : AppHost() {

    @Test
    fun showsTheGivenPageWithUploadAndAReloadPanel() {
        val page = "https://i.appserver.example/create-account"
        val controller = Robolectric.buildActivity(CommonActivity::class.java, Intent(app, CommonActivity::class.java).putExtra("URL", page)).setup()
        val activity = controller.get()
        assertEquals(page, shadowOf(activity.webView).lastLoadedUrl)

        var picked: Array<Uri>? = null
        val file = Uri.parse("content://media/external/file/3")
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { picked = it }, null)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The result goes through AppHost's parseFileChooserResult, which turns RESULT_OK with
        // data into a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // A stylesheet is not the main frame, so its failure must leave the panel hidden.
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request("$page.css", false), hostNotFound)
        assertEquals(View.GONE, activity.llReload.visibility)
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request(page), hostNotFound)
        assertEquals(View.VISIBLE, activity.llReload.visibility)

        offline {
            activity.ivReload.performClick()
            assertEquals(app.getString(R.string.network_problem), alert())
        }
        activity.ivReload.performClick()
        // Passes only once the controller holds a different activity, which shows that reload
        // recreated it.
        assertTrue(idleUntil { controller.get() !== activity })
        assertEquals(page, shadowOf(controller.get().webView).lastLoadedUrl)
    }
}
