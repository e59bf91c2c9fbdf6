/*
 * Stand-in for the Google, Facebook and Twitter sign-in SDKs, which can't be had here (sign-in
 * services are not rebuilt). Each network's sign-in screen is an intent started for a result; a
 * result of RESULT_OK carries the network's token under EXTRA_TOKEN, a cancelled one none.
 */
package com.sollavo.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent

class SocialSignIn private constructor(val network: String, val requestCode: Int) {
    private var appKey: String? = null

    /** The SDK refuses to sign in before it has the app's key. */
    fun initialize(key: String) {
        appKey = key
    }

    fun signInIntent(context: Context): Intent = Intent(ACTION_SIGN_IN).setPackage(context.packageName)
            .putExtra(EXTRA_NETWORK, network)
            .putExtra(EXTRA_APP_KEY, checkNotNull(appKey) { "$network sign-in used before initialize" })

    /** Starts the sign-in screen; its result comes back with [requestCode]. */
    fun signIn(activity: Activity) = activity.startActivityForResult(signInIntent(activity), requestCode)

    fun tokenFromResult(resultCode: Int, data: Intent?): String? =
            if (resultCode == Activity.RESULT_OK) data?.getStringExtra(EXTRA_TOKEN) else null

    companion object {
        const val ACTION_SIGN_IN = "com.sollavo.stubs.SIGN_IN"
        const val EXTRA_NETWORK = "network"
        const val EXTRA_APP_KEY = "appKey"
        const val EXTRA_TOKEN = "token"

        /** The app starts Google's sign-in intent itself, with a request code of its own. */
        @JvmField val GOOGLE = SocialSignIn("google", 0)
        @JvmField val FACEBOOK = SocialSignIn("facebook", 1601)
        @JvmField val TWITTER = SocialSignIn("twitter", 1602)
    }
}
