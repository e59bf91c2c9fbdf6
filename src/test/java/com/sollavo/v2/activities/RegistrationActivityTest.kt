/*
 * Robolectric tests that drive RegistrationActivity through its views. They check what it shows,
 * the result it finishes with, and what the local account server records. The server listens on
 * the port of the account_server_url setting, so the real RegistrationManager reaches it over HTTP
 * on its own thread. Answers come back by a post to the main looper, so awaitAnswer alternates
 * running the paused looper with short real sleeps until a condition holds. Each test launches
 * fresh activities through launch, and tearDown stops any server a test left running.
 */
package com.sollavo.v2.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.ClientFeatures
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import com.sollavo.stubs.AccountServer
import com.sollavo.stubs.SocialSignIn
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.RegistrationViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Cleared by a test that stops the server itself, so that tearDown does not stop it a second
     * time.
     */
    private var server: AccountServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun launch(skipAvailable: Boolean = false): RegistrationActivity {
        val intent = Intent(context, RegistrationActivity::class.java).putExtra(RegistrationActivity.IS_SKIP_AVAILABLE, skipAvailable)
        // setup() takes the activity through create, start and resume, so the page view from
        // onResume is already logged when launch returns.
        return Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
    }

    /**
     * The port comes from the same setting that RegistrationManager uses, so client and server
     * meet. The server is saved for tearDown.
     */
    private fun startServer() = AccountServer(URL(context.getString(R.string.account_server_url)).port).also { it.start(); server = it }

    /**
     * Advances the main looper's clock by one second and runs everything due by then, which covers
     * delays of up to a second posted by the screen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for the account server's answer, then for the closing delay. */
    private fun awaitAnswer(activity: Activity, answered: () -> Boolean = { activity.isFinishing }) {
        // At most 250 rounds, each of one looper second plus 20 ms of real sleep, so about five
        // seconds of real waiting. A timeout just returns, and the caller's asserts then fail.
        for (i in 0 until 250) {
            idle()
            if (answered()) return
            Thread.sleep(20)
        }
    }

    /**
     * Asserting on performClick's result makes a view without a click listener fail the test.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * Null when the field shows no error.
     */
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun assertClosed(activity: Activity, resultCode: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(resultCode, shadowOf(activity).resultCode)
        // A finished screen must return a result intent whose appPaCkaGe extra is the app's
        // package name.
        assertEquals(context.packageName, shadowOf(activity).resultIntent.getStringExtra("appPaCkaGe"))
    }

    private fun signWith(activity: Activity, email: String, password: String, names: Boolean = false) {
        // The sign-up fields are filled first, with the repeated password equal to the password so
        // that it passes validation.
        if (names) {
            activity.type(R.id.registrationName, "Ada")
            activity.type(R.id.registrationSeName, "Lovelace")
            activity.type(R.id.registrationPassword2, password)
        }
        activity.type(R.id.registrationEmail, email)
        activity.type(R.id.registrationPassword, password)
        activity.click(R.id.signButton)
    }

    /**
     * createdFromResId tells which drawable resource the close icon was built from, which
     * separates the light icon from the dark one.
     */
    private fun closeIconOf(activity: Activity) = shadowOf((activity.findViewById<ImageView>(R.id.exitRegistration)).drawable).createdFromResId

    @Test
    fun opensLocalisedWithSkipAndCloseIconAsAsked() {
        val activity = launch()
        assertEquals(context.getString(R.string.registration_header), activity.findViewById<TextView>(R.id.registrationHeader).text)
        assertEquals(context.getString(R.string.sign_in), activity.findViewById<TextView>(R.id.signButton).text)
        assertEquals(context.getString(R.string.email_hint), activity.findViewById<TextInputLayout>(R.id.emailParent).hint)
        assertFalse(activity.visible(R.id.skipLogin))
        assertEquals(R.drawable.ic_dialog_close_light, closeIconOf(activity))
        // This screen's event name is settings-sign-in-page, logged at debug level under the
        // shared tag.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).any { it.type == Log.DEBUG && it.msg == "page view: settings-sign-in-page" })

        // Dark mode is stored before the second launch, which then shows the dark close icon and
        // the skip button that was asked for.
        PreferenceSettings.getInstance().isDarkMode = true
        val darkActivity = launch(skipAvailable = true)
        assertTrue(darkActivity.visible(R.id.skipLogin))
        assertEquals(R.drawable.ic_dialog_close_dark, closeIconOf(darkActivity))
    }

    @Test
    fun emailSheetSwitchesFormsAndCloseResetsIt() {
        val store = SollavoDataStore.getInstance()
        val features = store.clientFeatures
        // Facebook is switched off before launch and the old features are restored in finally, so
        // the shared singleton is not left changed.
        store.clientFeatures = ClientFeatures(facebookLogin = false, googleLogin = true, twitterLogin = true)
        val activity = try { launch() } finally { store.clientFeatures = features }
        assertFalse(activity.visible(R.id.facebookCustomLogin))
        assertTrue(activity.visible(R.id.googleCustomLogin))

        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomEmailAuthorization))
        activity.click(R.id.emailCustomLogin)
        // The sheet's state change settles on the main looper, so the looper is run before the
        // asserts.
        idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        // With the sheet expanded, the root background takes the accent color.
        assertEquals(ContextCompat.getColor(context, R.color.accent), (activity.findViewById<View>(R.id.rootRegistrationView).background as ColorDrawable).color)

        activity.click(R.id.noAccountButton)
        // The no-account button turns the sheet into the sign-up form: both names, the repeated
        // password and the avatar show, and the button itself hides.
        for (id in listOf(R.id.nameParent, R.id.seNameParent, R.id.password2Parent, R.id.registrationAvatar)) assertTrue(activity.visible(id))
        assertFalse(activity.visible(R.id.noAccountButton))
        assertEquals(context.getString(R.string.sign_up), activity.findViewById<TextView>(R.id.signButton).text)

        signWith(activity, "not an email", "secret")
        assertNotNull(activity.error(R.id.emailParent))
        // Closing with the sheet open collapses it and resets it to an empty sign-in form without
        // errors, and the screen is not finished.
        activity.click(R.id.exitRegistration)
        idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals("", activity.findViewById<TextView>(R.id.registrationEmail).text.toString())
        assertNull(activity.error(R.id.emailParent))
        assertFalse(activity.visible(R.id.nameParent))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun validationShowsEachBadFieldAndClearsCorrectedOnes() {
        val activity = launch()
        // "ada@" fails the email pattern and the empty password gets the empty-field text, both at
        // once.
        signWith(activity, "ada@", "")
        assertEquals(context.getString(R.string.validation_wrong_email), activity.error(R.id.emailParent))
        assertEquals(context.getString(R.string.validation_empty_field), activity.error(R.id.passwordParent))

        signWith(activity, "ada@example.com", "")
        // Correcting the email clears its error, while the still-empty password keeps its own.
        assertNull(activity.error(R.id.emailParent))
        assertNotNull(activity.error(R.id.passwordParent))
        // The sign button stays shown, since no request starts while a field fails.
        assertTrue(activity.visible(R.id.signButton))
    }

    @Test
    fun signsUpThenSignsInOnTheAccountServer() {
        startServer()
        val signUp = launch()
        signUp.click(R.id.noAccountButton)
        // Sign-up sends both names, so the server keeps Lovelace as the account's last name.
        signWith(signUp, "ada@example.com", "secret", names = true)
        awaitAnswer(signUp)
        // The done view shows, and the screen closes with RESULT_OK.
        assertTrue(signUp.visible(R.id.loginDone))
        assertClosed(signUp, Activity.RESULT_OK)
        assertEquals("Lovelace", server!!.accounts["ada@example.com"]!!.lastName)

        // The same server instance keeps the account in memory, so a new screen can sign in with
        // it.
        val signIn = launch()
        signWith(signIn, "ada@example.com", "secret")
        awaitAnswer(signIn)
        assertClosed(signIn, Activity.RESULT_OK)
    }

    @Test
    fun userErrorShowsServerMessageAndSignUpWhileUnreachableServerShowsConnectionError() {
        startServer()
        val activity = launch()
        // An unknown email makes the server answer 400 with its own message, and the screen shows
        // that message verbatim in a toast.
        signWith(activity, "nobody@example.com", "secret")
        awaitAnswer(activity) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("There is no account for this email", ShadowToast.getTextOfLatestToast())
        // After this error the screen offers the sign-up form and hides the progress view.
        assertTrue(activity.visible(R.id.nameParent))
        assertTrue(activity.visible(R.id.signButton))
        assertFalse(activity.visible(R.id.loginInProcess))

        // With no server on the port the connection fails. RegistrationManager then answers with
        // neither a sign-in nor a user error, and the screen shows its own
        // connection_error_message.
        server!!.stop()
        server = null
        val offline = launch()
        signWith(offline, "ada@example.com", "secret")
        val connectionError = context.getString(R.string.connection_error_message)
        // A custom condition is needed because this screen never finishes.
        awaitAnswer(offline) { ShadowToast.getTextOfLatestToast() == connectionError }
        assertEquals(connectionError, ShadowToast.getTextOfLatestToast())
        assertFalse(offline.isFinishing)
        assertFalse(offline.visible(R.id.loginInProcess))
        // The whole form comes back: the email field, the sign button and the no-account button.
        assertTrue(offline.visible(R.id.emailParent) && offline.visible(R.id.signButton) && offline.visible(R.id.noAccountButton))
    }

    @Test
    fun socialSignInWithTokenClosesAndCancelledStaysOpen() {
        startServer()
        for ((button, network) in listOf(R.id.googleCustomLogin to "google", R.id.facebookCustomLogin to "facebook",
                R.id.twitterCustomLogin to "twitter")) {
            val activity = launch()
            activity.click(button)
            // Each social button starts an activity for result whose intent names its network.
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(network, started.intent.getStringExtra(SocialSignIn.EXTRA_NETWORK))
            // A cancelled result without data must leave the screen open.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            idle()
            assertFalse(activity.isFinishing)

            activity.click(button)
            // The result goes to the intent of the first click again. A token such as google-token
            // gives the server key google:google-token, through the lowercased network name.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(SocialSignIn.EXTRA_TOKEN, "$network-token"))
            awaitAnswer(activity)
            assertClosed(activity, Activity.RESULT_OK)
            assertNotNull(server!!.accounts["$network:$network-token"])
        }
    }

    @Test
    fun pickedAvatarShowsAndGoesWithTheSignUp() {
        startServer()
        val activity = launch()
        activity.click(R.id.noAccountButton)
        activity.click(R.id.registrationAvatar)
        val asked = shadowOf(activity).lastRequestedPermission
        // On the sign-up form, the avatar first asks for the read permission under
        // READ_PERMISSION_REQUEST.
        assertEquals(RegistrationViewModel.READ_PERMISSION_REQUEST, asked.requestCode)
        shadowOf(activity).nextStartedActivityForResult // the permission request itself

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permission is granted in the shadow application before the result is delivered. The
        // grant then opens the picker: a GET_CONTENT request under PICK_IMAGE_REQUEST.
        activity.onRequestPermissionsResult(RegistrationViewModel.READ_PERMISSION_REQUEST, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RegistrationViewModel.PICK_IMAGE_REQUEST, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)

        val png = ByteArrayOutputStream()
        // An 8 by 8 PNG registered with the shadow content resolver is what the picked uri opens.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://images/avatar.png")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The decoded bitmap shows in the avatar view.
        assertTrue(activity.findViewById<ImageView>(R.id.registrationAvatar).drawable is BitmapDrawable)

        signWith(activity, "ada@example.com", "secret", names = true)
        awaitAnswer(activity)
        assertClosed(activity, Activity.RESULT_OK)
        // The avatar goes Base64-encoded in the sign-up body, and the server keeps it with the
        // account.
        assertNotNull(server!!.accounts["ada@example.com"]!!.avatar)
    }

    @Test
    fun leavingWithoutSignInCancels() {
        // With skip available, both skip and close record AUTHORIZATION_SKIPPED at once and ask
        // for confirmation before finishing.
        for (button in listOf(R.id.skipLogin, R.id.exitRegistration)) {
            val activity = launch(skipAvailable = true)
            activity.click(button)
            assertTrue(context.getSharedPreferences(PreferenceSettings.NAME, Context.MODE_PRIVATE)
                    .getBoolean(PreferenceSettings.AUTHORIZATION_SKIPPED, false))
            assertFalse(activity.isFinishing)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertClosed(activity, Activity.RESULT_CANCELED)
        }

        val closed = launch()
        // Without skip available, close finishes the screen at once with RESULT_CANCELED.
        closed.click(R.id.exitRegistration)
        assertClosed(closed, Activity.RESULT_CANCELED)
        val back = launch()
        // The back key is consumed and cancels the same way.
        assertTrue(back.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertClosed(back, Activity.RESULT_CANCELED)
    }
}
