/*
 * Keeps the application context in a static field at process start, so code without a Context can
 * still reach resources and preferences.
 */
package com.sollavo.core.utils

import android.app.Application
import android.content.Context

class SollavoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /**
         * lateinit, so calling getAppContext before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
