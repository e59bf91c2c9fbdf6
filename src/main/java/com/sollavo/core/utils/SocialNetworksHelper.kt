/*
 * Passes each social network's sign-in object its key from the app's string resources, once an
 * activity is available.
 */
package com.sollavo.core.utils

import android.app.Activity
import com.nobexinc.v2.rc.R
import com.sollavo.stubs.SocialSignIn

object SocialNetworksHelper {
    /** Initialises the social networks' sign-in SDKs with the app's keys; they need it before use. */
    @JvmStatic
    fun init(activity: Activity) {
        // Each key is read through the activity given, and each network needs only its own string.
        SocialSignIn.GOOGLE.initialize(activity.getString(R.string.google_client_id))
        SocialSignIn.FACEBOOK.initialize(activity.getString(R.string.facebook_app_id))
        SocialSignIn.TWITTER.initialize(activity.getString(R.string.twitter_api_key))
    }
}
