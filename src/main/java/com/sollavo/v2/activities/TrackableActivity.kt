/*
 * A base screen that logs a page view under its subclass's event name on every resume, including
 * the first one after creation.
 */
package com.sollavo.v2.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.utils.Logger

/** A screen whose page view is reported under [analyticsEventName] each time it comes to the front. */
abstract class TrackableActivity : AppCompatActivity() {
    abstract fun getScrollView(): RecyclerView?

    abstract fun analyticsEventName(): String

    override fun onResume() {
        super.onResume()
        // Logged after super.onResume, for example "page view: settings-sign-in-page", the exact
        // text the tests search for.
        Logger.logD("page view: " + analyticsEventName())
    }
}
