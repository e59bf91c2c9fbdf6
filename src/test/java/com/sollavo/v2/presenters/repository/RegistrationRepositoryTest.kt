/*
 * Checks RegistrationRepository.validate for both forms against the app's real strings. No request
 * reaches a server, so the manager from getInstance only fills the constructor.
 */
package com.sollavo.v2.presenters.repository

import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.ClientFeatures
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * All social features are on, though validate never reads them.
     */
    private val repository = RegistrationRepository(RegistrationManager.getInstance(context), ClientFeatures(true, true, true))
    private val empty = context.getString(R.string.validation_empty_field)

    @Test
    fun signInChecksOnlyEmailAndPassword() {
        // Sign-in ignores the names and the repeated password, so empty ones give no error.
        assertEquals(emptyMap<ValidationResponse, String>(), repository.validate(EmailType.SIGN_IN, "", "", "ada@example.com", "secret", ""))
        assertEquals(mapOf(ValidationResponse.USER_EMAIL to empty, ValidationResponse.USER_PASSWORD to empty),
                repository.validate(EmailType.SIGN_IN, "", "", "", "", ""))
        // "ada@example" has no dot in its domain, so it fails Patterns.EMAIL_ADDRESS and gets only
        // the wrong-email text.
        assertEquals(mapOf(ValidationResponse.USER_EMAIL to context.getString(R.string.validation_wrong_email)),
                repository.validate(EmailType.SIGN_IN, "", "", "ada@example", "secret", ""))
    }

    @Test
    fun signUpAlsoChecksNamesAndRepeatedPassword() {
        assertEquals(emptyMap<ValidationResponse, String>(),
                repository.validate(EmailType.SIGN_UP, "Ada", "Lovelace", "ada@example.com", "secret", "secret"))
        // With a password given, empty names and an empty repeat give exactly three empty-field
        // errors.
        assertEquals(mapOf(ValidationResponse.USER_NAME to empty, ValidationResponse.USER_SENAME to empty,
                ValidationResponse.USER_REPEAT_PASS to empty),
                repository.validate(EmailType.SIGN_UP, "", "", "ada@example.com", "secret", ""))
        // "secrets" against "secret" gives only the passwords_differ text, since every other field
        // passes.
        assertEquals(mapOf(ValidationResponse.USER_REPEAT_PASS to context.getString(R.string.validation_passwords_differ)),
                repository.validate(EmailType.SIGN_UP, "Ada", "Lovelace", "ada@example.com", "secret", "secrets"))
    }
}
