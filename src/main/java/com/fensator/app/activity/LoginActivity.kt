/*
 * Runs the login screen: a click checks that both fields are filled, then posts them through a
 * Volley queue and handles the JSON answer on the main thread. A true "status" stores "user_id" as
 * "UserID" in the shared preferences, starts MainActivity and finishes this screen. A false one
 * shows the answer's "msg", and unparsable JSON or a failed request show one generic alert. The
 * two text links open server pages in CommonActivity, passing the page as the "URL" extra.
 */
package com.fensator.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.fensator.app.R
import com.fensator.app.utility.Utils
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    lateinit var tietMobileNo: EditText
    lateinit var tietPassword: EditText
    val queue = lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        tietMobileNo = findViewById(R.id.tietMobileNo)
        tietPassword = findViewById(R.id.tietPassword)
        findViewById<Button>(R.id.btnLogin).setOnClickListener { login() }
        findViewById<TextView>(R.id.tvCreateAccount).setOnClickListener { openPage("https://i.appserver.example/create-account") }
        findViewById<TextView>(R.id.tvForgot).setOnClickListener { openPage("https://i.appserver.example/forgot-credentials") }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checking isInitialized keeps a screen that never sent a request from building a queue
        // only to stop it.
        if (queue.isInitialized()) queue.value.stop()
    }

    private fun openPage(url: String) {
        startActivity(Intent(this, CommonActivity::class.java).putExtra("URL", url))
    }

    private fun login() {
        val utils = Utils()
        // Only the mobile number is trimmed; the password is sent as typed, so "  " counts as
        // filled and is posted with its spaces.
        val mobileNo = tietMobileNo.text.toString().trim()
        val password = tietPassword.text.toString()
        if (mobileNo.isEmpty()) {
            utils.showAlert(this, "Please enter your mobile number")
            return
        }
        if (password.isEmpty()) {
            utils.showAlert(this, "Please enter your password")
            return
        }
        val stringRequest = object : StringRequest(Method.POST, "https://i.appserver.example/api/login",
            { response: String ->
                try {
                    val jsonResponse = JSONObject(response)
                    // Each getter throws JSONException on a missing or mistyped key, so
                    // {"status":true} without "user_id" stores nothing and ends in the generic
                    // alert.
                    if (jsonResponse.getBoolean("status")) {
                        getSharedPreferences(Utils.SHARED_PREF, Context.MODE_PRIVATE).edit()
                            .putInt("UserID", jsonResponse.getInt("user_id")).apply()
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing takes the login screen off the back stack, so back from
                        // MainActivity does not return here.
                        finish()
                    } else {
                        utils.showAlert(this, jsonResponse.getString("msg"))
                    }
                } catch (e: JSONException) {
                    utils.showAlert(this, "Something went wrong please try again")
                }
            },
            { utils.showAlert(this, "Something went wrong please try again") }) {
            // Volley form-encodes these params into the POST body.
            override fun getParams(): Map<String, String> =
                hashMapOf("mobile_no" to mobileNo, "password" to password)
        }
        queue.value.add(stringRequest)
    }
}
