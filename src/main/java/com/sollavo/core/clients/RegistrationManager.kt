/*
 * Sends sign-in, sign-up and social sign-in requests to the account server as JSON POSTs and
 * reports each outcome through a Callback on the main thread. Each public call builds a body and
 * passes it to request. request opens the connection on a new thread and reads the JSON answer
 * according to its status code. It then stores the token of a success and posts the result through
 * mainHandler. getInstance makes one instance from the application context, and that instance
 * reads the server URL once.
 */
package com.sollavo.core.clients

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.nobexinc.v2.rc.R
import com.sollavo.core.utils.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the account server, at the URL of the account_server_url setting. Each request runs off
 * the main thread and answers on it.
 */
class RegistrationManager private constructor(context: Context) {
    /** signedIn, or the user error that the server names; neither means the server was not reached. */
    fun interface Callback {
        fun onAnswer(signedIn: Boolean, userError: String?)
    }

    /**
     * Read once at construction. request appends the path directly to it, so the setting has to
     * end with the slash that goes before signin, signup or social.
     */
    private val serverUrl = context.getString(R.string.account_server_url)
    /**
     * Callbacks are posted through this main-looper Handler, so they may update LiveData with
     * setValue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The session token of the last sign-in. */
    @Volatile
    var sessionToken: String? = null
        private set

    fun signIn(email: String, password: String, callback: Callback) =
            request("signin", JSONObject().put("email", email).put("password", password), callback)

    fun signUp(firstName: String, lastName: String, email: String, password: String, avatar: Bitmap?, callback: Callback) {
        val body = JSONObject().put("firstName", firstName).put("lastName", lastName).put("email", email).put("password", password)
        if (avatar != null) {
            val png = ByteArrayOutputStream()
            // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the Base64 text
            // on one line inside the JSON field.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, png)
            body.put("avatar", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
        }
        request("signup", body, callback)
    }

    fun socialSignIn(network: String, token: String, callback: Callback) =
            request("social", JSONObject().put("network", network).put("token", token), callback)

    private fun request(path: String, body: JSONObject, callback: Callback) {
        Thread {
            var signedIn = false
            var userError: String? = null
            try {
                val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                // A status below 400 is read from inputStream and any other from errorStream.
                // Either body must be JSON: a non-JSON answer raises JSONException and ends as
                // neither signedIn nor a user error.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val answer = JSONObject(stream.bufferedReader().use { it.readText() })
                // Only 200 signs in. Other codes under 500 must carry an error field, so 400 with
                // {"error":"Wrong password"} gives onAnswer(false, "Wrong password"). A code of
                // 500 or above leaves both values at their defaults, which a caller cannot tell
                // apart from an unreached server.
                if (code == HttpURLConnection.HTTP_OK) {
                    sessionToken = answer.getString("token")
                    signedIn = true
                } else if (code < 500) {
                    userError = answer.getString("error")
                }
            } catch (e: IOException) {
                Logger.logD("RegistrationManager: $path failed: $e")
            } catch (e: JSONException) {
                Logger.logD("RegistrationManager: $path answer unreadable: $e")
            }
            // Posted for a success, a user error and each caught failure alike, so those outcomes
            // all reach the caller on the main thread.
            mainHandler.post { callback.onAnswer(signedIn, userError) }
        }.start()
    }

    companion object {
        private var instance: RegistrationManager? = null

        @JvmStatic
        fun getInstance(context: Context) = instance ?: RegistrationManager(context.applicationContext).also { instance = it }
    }
}
