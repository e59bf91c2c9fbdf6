/*
 * Holds the client's social sign-in switches in a lazily created singleton. The switches are read
 * from the app's boolean resources at creation and can be replaced through clientFeatures.
 */
package com.sollavo.core.clients

import com.nobexinc.v2.rc.R
import com.sollavo.core.utils.SollavoApplication

/** Which social sign-ins this client offers. */
class ClientFeatures(val facebookLogin: Boolean, val googleLogin: Boolean, val twitterLogin: Boolean)

class SollavoDataStore private constructor() {
    /** The app's settings until the store is given others. */
    var clientFeatures = SollavoApplication.getAppContext().resources.let {
        ClientFeatures(it.getBoolean(R.bool.facebook_login_enabled), it.getBoolean(R.bool.google_login_enabled),
                it.getBoolean(R.bool.twitter_login_enabled))
    }

    companion object {
        private var instance: SollavoDataStore? = null

        @JvmStatic
        fun getInstance() = instance ?: SollavoDataStore().also { instance = it }
    }
}
