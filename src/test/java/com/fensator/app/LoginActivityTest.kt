/*
 * Tests LoginActivity against the server process. The right password stores UserID 7 and leads to
 * MainActivity loading that user's page, while a wrong one shows the server's message. An empty
 * field alerts without a request, a stopped server gives the generic alert, and both links start
 * CommonActivity with their page.
 */
package com.fensator.app

import android.content.Context
import android.view.View
import com.fensator.app.activity.CommonActivity
import com.fensator.app.activity.LoginActivity
import com.fensator.app.activity.MainActivity
import com.fensator.app.utility.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppHost() {

    /**
     * Each call builds a fresh activity, and alert reads the dialog shown last, whichever activity
     * showed it.
     */
    private fun login(mobileNo: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.tietMobileNo.setText(mobileNo)
        activity.tietPassword.setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun rightPasswordOpensTheUsersWebApp() {
        val activity = login("9876543210", "fensator7")
        // The answer comes back through Volley onto the main looper, so the test idles until the
        // activity finishes.
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(7, app.getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE).getInt("UserID", 0))
        val next = shadowOf(activity).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(idleUntil { shadowOf(main.webView).lastLoadedUrl == "https://i.appserver.example/user/7" })
    }

    @Test
    fun refusedLoginShowsTheServersMessage() {
        login("9876543210", "fensator8")
        assertTrue(idleUntil { alert() != null })
        assertEquals("Invalid mobile number or password", alert())
    }

    @Test
    fun emptyFieldAlertsAndSendsNothing() {
        login("", "fensator7")
        assertEquals("Please enter your mobile number", alert())
        login("9876543210", "")
        // An answer from the server would replace the alert.
        assertFalse(idleUntil(2) { alert() != "Please enter your password" })
    }

    @Test
    fun failedRequestAlerts() {
        // AppHost's startDevice restarts the server before the next test.
        stopServer()
        login("9876543210", "fensator7")
        assertTrue(idleUntil { alert() != null })
        assertEquals("Something went wrong please try again", alert())
    }

    @Test
    fun linksOpenTheServersPages() {
        // With empty fields the click only alerts, so the activity stays up for its links to be
        // clicked.
        val activity = login("", "")
        for ((link, page) in mapOf(R.id.tvCreateAccount to "create-account", R.id.tvForgot to "forgot-credentials")) {
            activity.findViewById<View>(link).performClick()
            // nextStartedActivity takes each start once, so every round sees the intent of its own
            // click.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(CommonActivity::class.java.name, next.component!!.className)
            assertEquals("https://i.appserver.example/$page", next.getStringExtra("URL"))
        }
    }
}
