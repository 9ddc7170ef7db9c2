/*
 * Walks the app from its launcher intent. Each activity is built and the main looper runs until it
 * finishes, alerts, lacks a WebView or has loaded a URL; then its visible views are printed. If
 * the screen has a login button and the "mobile" system property is set, the fields are filled in,
 * with "password" defaulting to empty. The test clicks login and prints again. The next round
 * takes the activity this one started, ending when it started none.
 */
package com.fensator.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The README's start: the launcher, then each activity that the app starts, each screen printed. */
class AppStart : AppHost() {

    @Test
    fun start() {
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            val webView = activity.findViewById<WebView>(R.id.webView)
            // The result is ignored, so after 20 seconds with none of these true the screen is
            // printed as it stands.
            idleUntil { activity.isFinishing || alert() != null || webView == null || shadowOf(webView).lastLoadedUrl != null }
            show(activity)
            val mobileNo = System.getProperty("mobile")
            if (activity.findViewById<View>(R.id.btnLogin) != null && mobileNo != null) {
                activity.findViewById<EditText>(R.id.tietMobileNo).setText(mobileNo)
                activity.findViewById<EditText>(R.id.tietPassword).setText(System.getProperty("password", ""))
                activity.findViewById<View>(R.id.btnLogin).performClick()
                idleUntil { activity.isFinishing || alert() != null }
                show(activity)
            }
            // nextStartedActivity hands out the earliest start not yet taken, so further
            // activities started by the same screen are never visited.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finished)" else "")
        show(activity.window.decorView)
        alert()?.let { println("   alert: $it") }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        // EditText is a TextView, so its branch must come first; a Button falls to the TextView
        // branch.
        when (view) {
            is WebView -> println("   WebView: ${shadowOf(view).lastLoadedUrl}")
            is EditText -> println("   field ${view.hint}: ${view.text}")
            is TextView -> println("   ${view.javaClass.simpleName}: ${view.text}")
            is ImageView -> println("   image: ${view.contentDescription}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
