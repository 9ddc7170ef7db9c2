/*
 * Collects app-wide helpers: the shared preferences file name, a connectivity check and a
 * one-button alert dialog built from the app's own layout.
 */
package com.fensator.app.utility

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import com.fensator.app.R

class Utils {

    companion object {
        // The app's preferences file: "UserID" and "FirebaseToken" live here.
        const val SHARED_PREF = "FensatorPref"
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the comparison gives false instead
        // of throwing.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun showAlert(activity: Activity, message: String) {
        val dialog = Dialog(activity, R.style.Dialog)
        dialog.setContentView(R.layout.alert_message_dialog)
        dialog.findViewById<TextView>(R.id.tvMessage).text = message
        dialog.findViewById<Button>(R.id.btnOK).setOnClickListener { dialog.dismiss() }
        // Every call shows a new dialog without closing an earlier one, which stays open beneath
        // it.
        dialog.show()
    }
}
