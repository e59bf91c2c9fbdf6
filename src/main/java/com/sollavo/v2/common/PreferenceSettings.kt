/*
 * Reads and writes the app's private "settings" preferences through a single instance. The file is
 * looked up from the application context on each access.
 */
package com.sollavo.v2.common

import android.content.Context
import android.content.SharedPreferences
import com.sollavo.core.utils.SollavoApplication

class PreferenceSettings private constructor() {
    /**
     * A getter rather than a stored value, so the instance can be created at class load before the
     * application context is needed.
     */
    private val preferences: SharedPreferences
        get() = SollavoApplication.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var isDarkMode: Boolean
        get() = preferences.getBoolean(DARK_MODE, false)
        set(darkMode) = preferences.edit().putBoolean(DARK_MODE, darkMode).apply()

    fun setAuthorizationSkipped(skipped: Boolean) = preferences.edit().putBoolean(AUTHORIZATION_SKIPPED, skipped).apply()

    companion object {
        // Public so that tests can open the same file and key directly.
        const val NAME = "settings"
        const val DARK_MODE = "dark_mode"
        const val AUTHORIZATION_SKIPPED = "authorization_skipped"
        private val instance = PreferenceSettings()

        @JvmStatic
        fun getInstance() = instance
    }
}
