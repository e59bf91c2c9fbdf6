/*
 * Holds the registration screen's state in LiveData and turns its events into repository calls.
 * Field values go to makeValidation first, which stores them in form and publishes the errors.
 * makeEmailAuthorization then sends those stored values as sign-in or sign-up, depending on
 * emailTypeLiveData. Results of the social buttons and the image picker come back through
 * onActivityResult, keyed by request code. Every server answer arrives on the main thread in
 * onAnswer, and destroy silences it.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.stubs.SocialSignIn
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType
import com.sollavo.v2.presenters.repository.RegistrationRepository.LoginType
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse

class RegistrationViewModel(private val repository: RegistrationRepository) {
    val skipLiveData = MutableLiveData<Boolean>()
    val registrationLiveData = MutableLiveData<Boolean>()
    val socialVisibilityLiveData = MutableLiveData<Map<LoginType, Boolean>>()
    val errorUserLiveData = MutableLiveData<String>()
    /**
     * Starts at SIGN_IN, which keeps the !! in makeValidation from failing.
     */
    val emailTypeLiveData = MutableLiveData(EmailType.SIGN_IN)
    val validationLiveData = MutableLiveData<Map<ValidationResponse, String>>()
    val permissionLiveData = MutableLiveData<Boolean>()
    private val imageLiveData = MutableLiveData<Bitmap>()

    /**
     * Reading this before setupSocialNetworks throws UninitializedPropertyAccessException.
     */
    lateinit var googleIntent: Intent
        private set

    /** First name, last name, email and password, as the last validation saw them. */
    private var form = listOf("", "", "", "")
    /**
     * Kept from the picker so that a later sign-up sends it. It stays null when no image was
     * picked or when the image could not be decoded.
     */
    private var avatar: Bitmap? = null
    private var destroyed = false

    fun imageLiveData(): LiveData<Bitmap> = imageLiveData

    fun setSkipAvailable(skipAvailable: Boolean) {
        skipLiveData.value = skipAvailable
    }

    fun checkForButtonsVisibility() {
        socialVisibilityLiveData.value = repository.socialVisibility()
    }

    fun changeEmailType(emailType: EmailType) {
        emailTypeLiveData.value = emailType
    }

    fun makeValidation(firstName: String, lastName: String, email: String, password: String, passwordVerification: String) {
        // Stored before validation whatever the result, so the values sent later are the last ones
        // checked. The repeated password is not kept.
        form = listOf(firstName, lastName, email, password)
        validationLiveData.value = repository.validate(emailTypeLiveData.value!!, firstName, lastName, email, password,
                passwordVerification)
    }

    /** Signs in or up, as the email type says, with the values that makeValidation kept. */
    fun makeEmailAuthorization() {
        // Before any makeValidation call, these are four empty strings.
        val (firstName, lastName, email, password) = form
        if (emailTypeLiveData.value == EmailType.SIGN_UP) repository.signUp(firstName, lastName, email, password, avatar, ::onAnswer)
        else repository.signIn(email, password, ::onAnswer)
    }

    fun setupSocialNetworks(activity: Activity) {
        googleIntent = SocialSignIn.GOOGLE.signInIntent(activity)
    }

    fun handleFacebookClick(activity: Activity) = SocialSignIn.FACEBOOK.signIn(activity)

    fun handleTwitterClick(activity: Activity) = SocialSignIn.TWITTER.signIn(activity)

    fun checkForReadPermission() {
        permissionLiveData.value = repository.hasReadPermission()
    }

    /** A grant of the read permission opens the picker; a denial does not ask again. */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // An empty grantResults gives null here and changes nothing, and neither does another
        // request code.
        if (requestCode == READ_PERMISSION_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            permissionLiveData.value = true
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_IMAGE_REQUEST) {
            // The picker allows several images; the first one is the avatar.
            val uri = data?.clipData?.getItemAt(0)?.uri ?: data?.data
            // A cancelled picker, or a result without a uri, leaves the current avatar in place.
            if (resultCode == Activity.RESULT_OK && uri != null) {
                avatar = repository.loadImage(uri)
                imageLiveData.value = avatar
            }
            return
        }
        // Any other request code returns. If two codes were equal, when would take the first
        // matching branch.
        val (loginType, signIn) = when (requestCode) {
            GOOGLE_SIGN_IN_REQUEST -> LoginType.GOOGLE to SocialSignIn.GOOGLE
            SocialSignIn.FACEBOOK.requestCode -> LoginType.FACEBOOK to SocialSignIn.FACEBOOK
            SocialSignIn.TWITTER.requestCode -> LoginType.TWITTER to SocialSignIn.TWITTER
            else -> return
        }
        // A null token ends here without a request, so the screen gets no answer.
        val token = signIn.tokenFromResult(resultCode, data) ?: return
        repository.socialSignIn(loginType, token, ::onAnswer)
    }

    /** No answer reaches the screen after this. */
    fun destroy() {
        destroyed = true
    }

    private fun onAnswer(signedIn: Boolean, userError: String?) {
        // Answers that arrive after destroy are dropped.
        if (destroyed) return
        // A user error takes precedence over signedIn. Without one, the false of an unreached
        // server also goes to registrationLiveData.
        if (userError != null) errorUserLiveData.value = userError
        else registrationLiveData.value = signedIn
    }

    companion object {
        /** The request codes that RegistrationActivity uses. */
        const val GOOGLE_SIGN_IN_REQUEST = 158
        const val PICK_IMAGE_REQUEST = 159
        const val READ_PERMISSION_REQUEST = 160
    }
}
