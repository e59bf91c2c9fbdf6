/*
 * Sits between the view model and RegistrationManager. It validates the form locally and forwards
 * sign-in, sign-up and social requests with the caller's callback. It also reports which social
 * buttons the client features allow, and it reads the storage permission and picked images through
 * the application context.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Patterns
import androidx.core.content.ContextCompat
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.ClientFeatures
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.SollavoApplication

class RegistrationRepository(private val registrationManager: RegistrationManager, private val clientFeatures: ClientFeatures) {
    enum class EmailType { SIGN_IN, SIGN_UP }

    enum class LoginType { FACEBOOK, GOOGLE, TWITTER }

    enum class ValidationResponse { USER_NAME, USER_SENAME, USER_EMAIL, USER_PASSWORD, USER_REPEAT_PASS }

    /**
     * Every network appears in the map, with false for a disabled one, so callers can show or hide
     * each button by lookup.
     */
    fun socialVisibility(): Map<LoginType, Boolean> = mapOf(
            LoginType.FACEBOOK to clientFeatures.facebookLogin,
            LoginType.GOOGLE to clientFeatures.googleLogin,
            LoginType.TWITTER to clientFeatures.twitterLogin)

    /**
     * The localised error of each field that fails; empty when all pass. Sign-in checks the email and
     * the password, sign-up also the names and the repeated password.
     */
    fun validate(emailType: EmailType, firstName: String, lastName: String, email: String, password: String,
                 passwordVerification: String): Map<ValidationResponse, String> {
        val localeUtils = LocaleUtils.getInstance()
        // All empty fields share one text. Each field gets at most one error, because every
        // further check on it is an else branch.
        val empty = localeUtils.getString(R.string.validation_empty_field)
        val results = HashMap<ValidationResponse, String>()
        if (emailType == EmailType.SIGN_UP) {
            if (firstName.isEmpty()) results[ValidationResponse.USER_NAME] = empty
            if (lastName.isEmpty()) results[ValidationResponse.USER_SENAME] = empty
            // The repeated password is checked for emptiness before equality: "" gives the
            // empty-field text, and "secrets" against "secret" gives passwords_differ.
            if (passwordVerification.isEmpty()) results[ValidationResponse.USER_REPEAT_PASS] = empty
            else if (passwordVerification != password) {
                results[ValidationResponse.USER_REPEAT_PASS] = localeUtils.getString(R.string.validation_passwords_differ)
            }
        }
        // Both forms check the email. "ada@example" fails Patterns.EMAIL_ADDRESS and gets the
        // wrong-email text, while "" gets the empty-field one.
        if (email.isEmpty()) results[ValidationResponse.USER_EMAIL] = empty
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            results[ValidationResponse.USER_EMAIL] = localeUtils.getString(R.string.validation_wrong_email)
        }
        // Only emptiness is checked for the password, so any single character passes.
        if (password.isEmpty()) results[ValidationResponse.USER_PASSWORD] = empty
        return results
    }

    fun signIn(email: String, password: String, callback: RegistrationManager.Callback) =
            registrationManager.signIn(email, password, callback)

    fun signUp(firstName: String, lastName: String, email: String, password: String, avatar: Bitmap?,
               callback: RegistrationManager.Callback) =
            registrationManager.signUp(firstName, lastName, email, password, avatar, callback)

    fun socialSignIn(loginType: LoginType, token: String, callback: RegistrationManager.Callback) =
            registrationManager.socialSignIn(loginType.name.lowercase(), token, callback)

    fun hasReadPermission() = ContextCompat.checkSelfPermission(SollavoApplication.getAppContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun loadImage(uri: Uri): Bitmap? =
            SollavoApplication.getAppContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}
