/*
 * Looks up the app's strings through the application context, either by resource id or by resource
 * name.
 */
package com.sollavo.core.utils

class LocaleUtils private constructor() {
    /** The app's string resource whose name is [text], else [text] itself. */
    fun getString(text: CharSequence?): String {
        val context = SollavoApplication.getAppContext()
        val key = text?.toString() ?: return ""
        // getIdentifier answers 0 when no string has that name. So "sign_in" gives its text,
        // "Hello there" comes back unchanged, and null gives an empty result.
        val resId = context.resources.getIdentifier(key, "string", context.packageName)
        return if (resId != 0) context.getString(resId) else key
    }

    fun getString(resId: Int): String = SollavoApplication.getAppContext().getString(resId)

    companion object {
        private val instance = LocaleUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
