/*
 * Sends debug messages to the Android log under the single tag Sollavo, which the tests filter on.
 */
package com.sollavo.core.utils

import android.util.Log

object Logger {
    const val TAG = "Sollavo"

    @JvmStatic
    fun logD(message: String) {
        Log.d(TAG, message)
    }
}
