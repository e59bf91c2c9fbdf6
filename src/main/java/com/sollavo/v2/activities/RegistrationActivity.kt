/*
 * Runs the sign-in and sign-up screen: social login buttons (Facebook, Google, Twitter) plus an
 * email form inside a bottom sheet. onCreate finds the views, builds a RegistrationViewModel over
 * a RegistrationRepository, and then observes its LiveData streams to switch form modes, show
 * validation and connection errors, pick an avatar and close the screen. Clicks, activity results
 * and permission results are all passed on to the view model, which answers through those streams.
 * The bottom sheet's state sets the colours, and collapsing the sheet resets the email mode to
 * sign-in. Each exit path sets a result carrying the "appPaCkaGe" extra with this app's package
 * name.
 */
package com.sollavo.v2.activities

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mikhaellopez.circularimageview.CircularImageView
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.RegistrationViewModel
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.nobexinc.v2.rc.R

class RegistrationActivity : TrackableActivity(), View.OnClickListener {
    private var rootRegistrationView: ConstraintLayout? = null
    private var loginInProcess: ProgressBar? = null
    private var loginDone: ImageView? = null
    private var exitRegistration: ImageView? = null
    private var facebookCustomLogin: MaterialButton? = null
    private var googleCustomLogin: MaterialButton? = null
    private var twitterCustomLogin: MaterialButton? = null
    private var emailCustomLogin: MaterialButton? = null
    private var noAccountButton: MaterialButton? = null
    private var signButton: MaterialButton? = null
    private var skipLogin: MaterialButton? = null
    private var avatarDescription: TextView? = null
    private var registrationAvatar: CircularImageView? = null
    private var registrationHeader: TextView? = null
    private var registrationDescription: TextView? = null
    /**
     * Attached to bottomEmailAuthorization in setupBottomSheet. Whether it is expanded decides
     * what the close button does.
     */
    private var bottomEmailLogin: BottomSheetBehavior<ConstraintLayout>? = null
    private var bottomEmailAuthorization: ConstraintLayout? = null
    private var registrationName: TextInputEditText? = null
    private var registrationSeName: TextInputEditText? = null
    private var registrationEmail: TextInputEditText? = null
    private var registrationPassword: TextInputEditText? = null
    private var registrationPassword2: TextInputEditText? = null
    private var nameParent: TextInputLayout? = null
    private var seNameParent: TextInputLayout? = null
    private var emailParent: TextInputLayout? = null
    private var passwordParent: TextInputLayout? = null
    private var password2Parent: TextInputLayout? = null
    /**
     * Assigned once in setupRegistrationViewModel during onCreate. Every override below
     * dereferences it with !!, so each relies on onCreate having run first.
     */
    private var registrationViewModel: RegistrationViewModel? = null

    /**
     * This screen gives the base class no RecyclerView.
     */
    override fun getScrollView(): RecyclerView? {
        return null
    }

    /**
     * Fixed screen name handed to the base class.
     */
    override fun analyticsEventName(): String {
        return "settings-sign-in-page"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All results, including RC_SIGN_IN and the picker's, go to the view model.
        registrationViewModel!!.onActivityResult(requestCode, resultCode, data)
    }

    /**** ACTIVITY LIFECYCLE SECTION  */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view model work, including setupSocialNetworks at the end of onCreate.
        SocialNetworksHelper.init(this)
        setContentView(R.layout.registration_activity)
        // Slides the screen up on entry. finish plays the reverse pair, hold then push_down.
        overridePendingTransition(R.anim.push_up, R.anim.hold)

        // Must come first: every later setup step dereferences the view fields with !!.
        initUI()
        // Needs bottomEmailAuthorization, which initUI has just found.
        setupBottomSheet()
        setupCloseButton()
        setupProgressColor()
        // The view model must exist before registerObservers and setClickListeners, since both
        // dereference it.
        setupRegistrationViewModel()
        registerObservers()
        setClickListeners()
        // Runs after initUI because it translates the texts and hints the layout put on the views.
        localizeTexts()
        setupEmailButton()

        // These two view model calls come last, after the observers are attached and the views are
        // ready.
        registrationViewModel!!.checkForButtonsVisibility()
        registrationViewModel!!.setupSocialNetworks(this)
    }

    /**
     * Lets the view model release what it holds once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        registrationViewModel!!.destroy()
    }

    override fun finish() {
        super.finish()
        // Exit animation for every path that calls finish.
        overridePendingTransition(R.anim.hold, R.anim.push_down)
    }

    /**** PUBLIC METHODS SECTION  */

    override fun onClick(view: View) {
        // One dispatcher for all ten views wired in setClickListeners, matched by view id.
        when (view.id) {
            R.id.googleCustomLogin -> {
                Logger.logD(TAG + ": GOOGLE LOGIN button pressed")
                // The view model builds the Google sign-in intent. Its result comes back through
                // onActivityResult under RC_SIGN_IN.
                startActivityForResult(registrationViewModel!!.googleIntent, RC_SIGN_IN)
            }
            R.id.facebookCustomLogin -> {
                Logger.logD(TAG + ": FACEBOOK LOGIN button pressed")
                // Facebook and Twitter are driven entirely by the view model, which receives this
                // activity to launch their flows.
                registrationViewModel!!.handleFacebookClick(this)
            }
            R.id.twitterCustomLogin -> {
                Logger.logD(TAG + ": TWITTER LOGIN button pressed")
                registrationViewModel!!.handleTwitterClick(this)
            }
            // Only expands the sheet. The expanded callback in setupBottomSheet does the
            // recolouring.
            R.id.emailCustomLogin -> bottomEmailLogin!!.state = BottomSheetBehavior.STATE_EXPANDED
            R.id.noAccountButton -> {
                // Switching to SIGN_UP makes the emailTypeLiveData observer reveal the sign-up
                // fields. The email and password errors are cleared and the email hint is removed
                // so the form starts fresh.
                registrationViewModel!!.changeEmailType(RegistrationRepository.EmailType.SIGN_UP)
                nameParent!!.requestFocus()
                emailParent!!.error = null
                passwordParent!!.error = null
                registrationEmail!!.hint = null
            }
            R.id.signButton -> {
                // All five fields are read even in sign-in mode, where three are hidden.
                // makeValidation answers through validationLiveData.
                val firstName = registrationName!!.text.toString()
                val lastName = registrationSeName!!.text.toString()
                val email = registrationEmail!!.text.toString()
                val password = registrationPassword!!.text.toString()
                val passwordVerification = registrationPassword2!!.text.toString()
                registrationViewModel!!.makeValidation(firstName, lastName, email, password, passwordVerification)
            }
            R.id.skipLogin -> {
                Logger.logD(TAG + ": SKIP LOGIN button pressed")
                // showCancelDialog marks authorization as skipped as soon as it opens.
                showCancelDialog()
            }
            R.id.exitRegistration -> {
                Logger.logD(TAG + ": CLOSE LOGIN button pressed")
                // With the sheet open, the close button only collapses the sheet and clears the
                // form. With it closed, the button either offers the skip dialog or cancels
                // outright.
                if (bottomEmailLogin!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                    // Set from the launch intent by setSkipAvailable in onCreate; the code assumes
                    // the value is non-null here.
                    val isAuthSkipAvailable = registrationViewModel!!.skipLiveData.value!!

                    if (isAuthSkipAvailable) showCancelDialog()
                    else {
                        // Same result key and value as every other exit path, so the caller can
                        // tell which package answered.
                        setResult(Activity.RESULT_CANCELED, Intent().putExtra("appPaCkaGe", packageName))
                        finish()
                    }
                } else {
                    bottomEmailLogin!!.state = BottomSheetBehavior.STATE_COLLAPSED
                    clearEmailFields()
                }
            }
            R.id.registrationAvatar, R.id.avatarDescription -> {
                // The avatar and its caption both start the read-permission check. The outcome
                // arrives through permissionLiveData.
                registrationViewModel!!.checkForReadPermission()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back always cancels and finishes, even when the sheet is expanded or skipping is
        // offered, and it bypasses the skip dialog. Returning true consumes the key; other keys go
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("appPaCkaGe", packageName))
            finish()
            overridePendingTransition(R.anim.hold, R.anim.push_down)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are passed on; the permission names are not.
        registrationViewModel!!.handlePermissionsResult(requestCode, grantResults)
    }

    /**** PRIVATE METHODS SECTION  */

    private fun initUI() {
        // Fills every view field. Only bottomEmailLogin and registrationViewModel are set
        // elsewhere, and an id missing from the layout would leave a null that a later !! turns
        // into a crash.
        rootRegistrationView = findViewById(R.id.rootRegistrationView)
        loginInProcess = findViewById(R.id.loginInProcess)
        skipLogin = findViewById(R.id.skipLogin)
        facebookCustomLogin = findViewById(R.id.facebookCustomLogin)
        googleCustomLogin = findViewById(R.id.googleCustomLogin)
        twitterCustomLogin = findViewById(R.id.twitterCustomLogin)
        noAccountButton = findViewById(R.id.noAccountButton)
        emailCustomLogin = findViewById(R.id.emailCustomLogin)
        signButton = findViewById(R.id.signButton)
        loginDone = findViewById(R.id.loginDone)
        exitRegistration = findViewById(R.id.exitRegistration)
        avatarDescription = findViewById(R.id.avatarDescription)
        registrationHeader = findViewById(R.id.registrationHeader)
        registrationDescription = findViewById(R.id.registrationDescription)
        registrationName = findViewById(R.id.registrationName)
        registrationSeName = findViewById(R.id.registrationSeName)
        registrationEmail = findViewById(R.id.registrationEmail)
        registrationPassword = findViewById(R.id.registrationPassword)
        registrationPassword2 = findViewById(R.id.registrationPassword2)
        nameParent = findViewById(R.id.nameParent)
        seNameParent = findViewById(R.id.seNameParent)
        emailParent = findViewById(R.id.emailParent)
        passwordParent = findViewById(R.id.passwordParent)
        password2Parent = findViewById(R.id.password2Parent)
        registrationAvatar = findViewById(R.id.registrationAvatar)
        bottomEmailAuthorization = findViewById(R.id.bottomEmailAuthorization)
    }

    private fun setupRegistrationViewModel() {
        // The repository combines the RegistrationManager singleton with the data store's client
        // features.
        val registrationManager = RegistrationManager.getInstance(this)
        val dataStore = SollavoDataStore.getInstance()
        val clientFeatures = dataStore.clientFeatures
        val registrationRepository = RegistrationRepository(registrationManager, clientFeatures)

        registrationViewModel = RegistrationViewModel(registrationRepository)
        // Reads the launch intent, so it must run while getIntent still returns the launch intent.
        setSkipAvailable()
    }

    private fun setupCloseButton() {
        val isDarkMode = PreferenceSettings.getInstance().isDarkMode
        // Only the starting icon is set here. onSlide later replaces it with a tinted copy.
        val closeImageResource = if (isDarkMode) R.drawable.ic_dialog_close_dark else R.drawable.ic_dialog_close_light

        exitRegistration!!.setImageResource(closeImageResource)
    }

    private fun setupBottomSheet() {
        // BottomSheetBehavior.from throws unless the view sits in a CoordinatorLayout with a
        // BottomSheetBehavior.
        bottomEmailLogin = BottomSheetBehavior.from(bottomEmailAuthorization!!)
        // With fit-to-contents off the sheet can also rest half-expanded. The callback's else
        // branch only logs that state, along with dragging and settling.
        bottomEmailLogin!!.isFitToContents = false
        bottomEmailLogin!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                when (newState) {
                    // Collapsing restores the app_bg backgrounds and header colour, then resets
                    // the mode to SIGN_IN, so the sheet always reopens in sign-in mode.
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        val backgroundColor = ContextCompat.getColor(this@RegistrationActivity, R.color.app_bg)
                        registrationHeader!!.background = ColorDrawable(backgroundColor)
                        registrationHeader!!.setTextColor(ContextCompat.getColor(this@RegistrationActivity, R.color.error_title_color))
                        val rootBackgroundColor = ContextCompat.getColor(this@RegistrationActivity, R.color.app_bg)
                        rootRegistrationView!!.background = ColorDrawable(rootBackgroundColor)
                        registrationViewModel!!.changeEmailType(RegistrationRepository.EmailType.SIGN_IN)
                    }
                    // Settles on the accent colour and light header text, matching onSlide at
                    // offset 1.
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        val animBackgroundColor = ContextCompat.getColor(this@RegistrationActivity, R.color.accent)
                        registrationHeader!!.background = ColorDrawable(animBackgroundColor)
                        val rootAnimBackgroundColor = ContextCompat.getColor(this@RegistrationActivity, R.color.accent)
                        rootRegistrationView!!.background = ColorDrawable(rootAnimBackgroundColor)
                        registrationHeader!!.setTextColor(ContextCompat.getColor(this@RegistrationActivity, R.color.light_text_color))
                    }
                    else -> Logger.logD("RegistrationActivity : Some BottomSheet state came. Ignore it")
                }
            }

            // slideOffset runs from 0 when collapsed to 1 when expanded, and blendARGB mixes by
            // that ratio. For example, 0.25 gives 75% app_bg and 25% accent.
            override fun onSlide(view: View, slideOffset: Float) {
                val startBlendColor = ContextCompat.getColor(this@RegistrationActivity, R.color.app_bg)
                val endBlendColor = ContextCompat.getColor(this@RegistrationActivity, R.color.accent)
                val animColor = ColorUtils.blendARGB(startBlendColor, endBlendColor, slideOffset)
                registrationHeader!!.background = ColorDrawable(animColor)
                rootRegistrationView!!.background = ColorDrawable(animColor)
                // The header text fades from error_title_color to light_text_color in step with
                // the background.
                val headerTextColor = ColorUtils.blendARGB(
                        ContextCompat.getColor(this@RegistrationActivity, R.color.error_title_color),
                        ContextCompat.getColor(this@RegistrationActivity, R.color.light_text_color),
                        slideOffset)
                registrationHeader!!.setTextColor(headerTextColor)
                val isDarkMode = PreferenceSettings.getInstance().isDarkMode
                val closeImage = if (isDarkMode) R.drawable.ic_dialog_close_dark else R.drawable.ic_dialog_close_light
                // The close icon is tinted to the header text colour on every slide step, using a
                // fresh drawable fetched each time.
                exitRegistration!!.setImageDrawable(changeImageColor(closeImage, headerTextColor))
            }
        })
    }

    private fun setupEmailButton() {
        // LengthFilter stops the text at MAX_EMAIL_LENGTH characters, including pasted text.
        registrationEmail!!.filters = arrayOf(InputFilter.LengthFilter(MAX_EMAIL_LENGTH))
    }

    private fun setupProgressColor() {
        // Only dark mode tints the spinner gray11; light mode keeps the default drawable.
        val isDarkMode = PreferenceSettings.getInstance().isDarkMode
        if (isDarkMode) {
            val color = ContextCompat.getColor(this, R.color.gray11)
            loginInProcess!!.indeterminateDrawable.setTint(color)
        }
    }

    /**
     * Most values are looked up by passing the layout's own text or hint to LocaleUtils.getString.
     * The first name, last name and repeat password hints come from string resource ids instead.
     * signButton's text set here is later replaced by setEmailLoginControlVisibility.
     */
    private fun localizeTexts() {
        registrationHeader!!.text = LocaleUtils.getInstance().getString(registrationHeader!!.text)
        registrationDescription!!.text = LocaleUtils.getInstance().getString(registrationDescription!!.text)
        facebookCustomLogin!!.text = LocaleUtils.getInstance().getString(facebookCustomLogin!!.text)
        googleCustomLogin!!.text = LocaleUtils.getInstance().getString(googleCustomLogin!!.text)
        twitterCustomLogin!!.text = LocaleUtils.getInstance().getString(twitterCustomLogin!!.text)
        emailCustomLogin!!.text = LocaleUtils.getInstance().getString(emailCustomLogin!!.text)
        skipLogin!!.text = LocaleUtils.getInstance().getString(skipLogin!!.text)
        avatarDescription!!.text = LocaleUtils.getInstance().getString(avatarDescription!!.text)
        nameParent!!.hint = LocaleUtils.getInstance().getString(R.string.registration_fist_name)
        seNameParent!!.hint = LocaleUtils.getInstance().getString(R.string.registration_last_name)
        emailParent!!.hint = LocaleUtils.getInstance().getString(emailParent!!.hint)
        passwordParent!!.hint = LocaleUtils.getInstance().getString(passwordParent!!.hint)
        password2Parent!!.hint = LocaleUtils.getInstance().getString(R.string.repeat_password_hint)
        signButton!!.text = LocaleUtils.getInstance().getString(signButton!!.text)
        noAccountButton!!.text = LocaleUtils.getInstance().getString(noAccountButton!!.text)
    }

    private fun registerObservers() {
        // The skip button is shown only while skipLiveData is true.
        registrationViewModel!!.skipLiveData.observe(this) { skipAvailable -> skipLogin!!.visibility = if (skipAvailable) View.VISIBLE else View.GONE }
        // false shows a connection error, stops the spinner and brings back the form in its mode, so
        // the user can retry. true swaps the spinner for the done icon and closes after a delay.
        registrationViewModel!!.registrationLiveData.observe(this) { loggedIn ->
            runOnUiThread {
                if (!loggedIn) {
                    loginInProcess!!.visibility = View.GONE
                    // Restores the form as it was: the full sign-up form if the mode is SIGN_UP,
                    // otherwise the sign-in form.
                    setEmailLoginControlVisibility(registrationViewModel!!.emailTypeLiveData.value == RegistrationRepository.EmailType.SIGN_UP)
                    val message = LocaleUtils.getInstance().getString(R.string.connection_error_message)
                    val toast = Toast.makeText(SollavoApplication.getAppContext(), message, Toast.LENGTH_LONG)
                    toast.show()
                } else {
                    loginInProcess!!.visibility = View.GONE
                    loginDone!!.visibility = View.VISIBLE

                    // The 1000 ms delay is the only time the done icon is on screen before the
                    // activity returns RESULT_OK.
                    Handler(Looper.getMainLooper()).postDelayed({
                        setResult(Activity.RESULT_OK, Intent().putExtra("appPaCkaGe", packageName))
                        finish()
                        overridePendingTransition(R.anim.hold, R.anim.push_down)
                    }, 1000)
                }
            }
        }
        // Map.getValue throws if a key is absent, so the view model's map must hold all three
        // LoginType entries.
        registrationViewModel!!.socialVisibilityLiveData.observe(this) { visibilities ->
            facebookCustomLogin!!.visibility = if (visibilities.getValue(RegistrationRepository.LoginType.FACEBOOK)) View.VISIBLE else View.GONE
            googleCustomLogin!!.visibility = if (visibilities.getValue(RegistrationRepository.LoginType.GOOGLE)) View.VISIBLE else View.GONE
            twitterCustomLogin!!.visibility = if (visibilities.getValue(RegistrationRepository.LoginType.TWITTER)) View.VISIBLE else View.GONE
        }
        // A user error stops the spinner, shows a toast and then switches the form to sign-up, as if
        // the user had tapped noAccountButton.
        registrationViewModel!!.errorUserLiveData.observe(this) { error ->
            if (error != null) {
                // A null error is ignored, so clearing the stream does nothing. callOnClick runs
                // onClick's noAccountButton branch.
                loginInProcess!!.visibility = View.GONE
                Toast.makeText(this@RegistrationActivity, error, Toast.LENGTH_SHORT).show()
                noAccountButton!!.callOnClick()
            }
        }
        // SIGN_IN hides the avatar, name, surname and repeat password fields; SIGN_UP shows them.
        registrationViewModel!!.emailTypeLiveData.observe(this) { emailType -> setEmailLoginControlVisibility(emailType == RegistrationRepository.EmailType.SIGN_UP) }
        registrationViewModel!!.validationLiveData.observe(this) { results ->
            val noErrors = results.isEmpty()
            if (noErrors) {
                setEmailLoginControlVisibility(false, true)
                loginInProcess!!.visibility = View.VISIBLE
                registrationViewModel!!.makeEmailAuthorization()
            } else {
                // Each field shows its own entry's error; a field without one, now right, shows
                // none.
                nameParent!!.error = results[RegistrationRepository.ValidationResponse.USER_NAME]
                seNameParent!!.error = results[RegistrationRepository.ValidationResponse.USER_SENAME]
                emailParent!!.error = results[RegistrationRepository.ValidationResponse.USER_EMAIL]
                passwordParent!!.error = results[RegistrationRepository.ValidationResponse.USER_PASSWORD]
                password2Parent!!.error = results[RegistrationRepository.ValidationResponse.USER_REPEAT_PASS]
            }
        }
        registrationViewModel!!.permissionLiveData.observe(this) { readPermissionGranted ->
            if (readPermissionGranted) {
                // This assigns the activity's own intent property, replacing the launch intent
                // that setSkipAvailable read in onCreate.
                intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/jpg, image/png, image/jpeg"
                // Only this type stays set. EXTRA_MIME_TYPES then narrows the picker to the three
                // listed types.
                intent.type = "image/*"
                val mimeTypes = arrayOf("image/jpg", "image/jpeg", "image/png")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                // The picker's result reaches the view model through onActivityResult.
                startActivityForResult(intent, RegistrationViewModel.PICK_IMAGE_REQUEST)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The rationale dialog appears only after an earlier denial; its button repeats
                // the same request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder(this)
                            .setMessage(LocaleUtils.getInstance().getString(R.string.registration_photo_dialog_message))
                            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.done_button_title)) { dialog: DialogInterface, i: Int ->
                                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), RegistrationViewModel.READ_PERMISSION_REQUEST)
                                dialog.dismiss()
                            }
                            .show()
                } else {
                    // Without an earlier denial, the permission is requested straight away with
                    // the same request code the dialog uses.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), RegistrationViewModel.READ_PERMISSION_REQUEST)
                }
            }
        }
        // A null image is ignored, so the avatar keeps whatever it last showed.
        registrationViewModel!!.imageLiveData().observe(this) {image ->
            if (image != null) {
                registrationAvatar!!.setImageBitmap(image)
            }
        }
    }

    /**
     * All ten views share this activity as their listener and are routed through onClick.
     */
    private fun setClickListeners() {
        facebookCustomLogin!!.setOnClickListener(this)
        googleCustomLogin!!.setOnClickListener(this)
        twitterCustomLogin!!.setOnClickListener(this)
        skipLogin!!.setOnClickListener(this)
        emailCustomLogin!!.setOnClickListener(this)
        noAccountButton!!.setOnClickListener(this)
        signButton!!.setOnClickListener(this)
        exitRegistration!!.setOnClickListener(this)
        registrationAvatar!!.setOnClickListener(this)
        avatarDescription!!.setOnClickListener(this)
    }

    private fun setSkipAvailable() {
        // A missing extra means skipping is not offered.
        val skipAvailable = intent.getBooleanExtra(IS_SKIP_AVAILABLE, false)
        registrationViewModel!!.setSkipAvailable(skipAvailable)
    }

    /**
     * There are two modes. Normal mode always shows email, password and the sign button, shows the
     * sign-up extras only for sign-up, and moves the form. Verification mode gives all nine
     * controls the same visibility. For example, (false, true) from a clean validation hides all
     * nine while the spinner runs.
     */
    private fun setEmailLoginControlVisibility(isSignUp: Boolean, isVerification: Boolean = false) {
        val visibility = if (isSignUp) View.VISIBLE else View.GONE
        if (!isVerification) {
            registrationAvatar!!.visibility = visibility
            avatarDescription!!.visibility = visibility
            nameParent!!.visibility = visibility
            seNameParent!!.visibility = visibility
            password2Parent!!.visibility = visibility
            // noAccountButton is the opposite of the sign-up fields: visible in sign-in mode,
            // hidden in sign-up mode.
            noAccountButton!!.visibility = if (isSignUp) View.GONE else View.VISIBLE
            signButton!!.visibility = View.VISIBLE
            emailParent!!.visibility = View.VISIBLE
            passwordParent!!.visibility = View.VISIBLE
            val editConstraints = ConstraintSet()
            // Copies the constraints of rootRegistrationView's children so emailCoordinator can be
            // reattached and the set applied back.
            editConstraints.clone(rootRegistrationView)
            if (isSignUp) {
                signButton!!.text = LocaleUtils.getInstance().getString(R.string.sign_up)
                // In sign-up mode the form's top is pinned under the close button, giving room for
                // the extra fields. In sign-in mode it sits under the header.
                editConstraints.connect(R.id.emailCoordinator, ConstraintSet.TOP, R.id.exitRegistration, ConstraintSet.BOTTOM)
            } else {
                signButton!!.text = LocaleUtils.getInstance().getString(R.string.sign_in)
                editConstraints.connect(R.id.emailCoordinator, ConstraintSet.TOP, R.id.registrationHeader, ConstraintSet.BOTTOM)
            }
            editConstraints.applyTo(rootRegistrationView)
        } else {
            registrationAvatar!!.visibility = visibility
            avatarDescription!!.visibility = visibility
            nameParent!!.visibility = visibility
            seNameParent!!.visibility = visibility
            emailParent!!.visibility = visibility
            passwordParent!!.visibility = visibility
            password2Parent!!.visibility = visibility
            noAccountButton!!.visibility = visibility
            signButton!!.visibility = visibility
        }
    }

    private fun changeImageColor(image: Int, color: Int): Drawable {
        // A missing resource makes getDrawable return null, and the !! below then throws.
        val drawable = AppCompatResources.getDrawable(this, image)
        val wrapDrawable = DrawableCompat.wrap(drawable!!)
        DrawableCompat.setTint(wrapDrawable, color)
        return wrapDrawable
    }

    private fun showCancelDialog() {
        // The skipped flag is saved when the dialog opens, not when its button is pressed. Leaving
        // the dialog another way keeps the flag set and the screen open.
        PreferenceSettings.getInstance().setAuthorizationSkipped(true)
        val message = LocaleUtils.getInstance().getString(R.string.registration_skip_message)
        val messageCloseButton = LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button)

        AlertDialog.Builder(this, R.style.SimpleDialogTheme)
                .setMessage(message)
                .setPositiveButton(messageCloseButton) { dialog: DialogInterface, i: Int ->
                    dialog.dismiss()
                    // Skipping ends with RESULT_CANCELED, the same code as closing or pressing
                    // back.
                    setResult(Activity.RESULT_CANCELED, Intent().putExtra("appPaCkaGe", packageName))
                    finish()
                }
                .show()
    }

    /**
     * Clears the five inputs and their errors. The avatar and the email mode are not touched here;
     * collapsing the sheet resets the mode.
     */
    private fun clearEmailFields() {
        registrationName!!.setText("")
        registrationSeName!!.setText("")
        registrationEmail!!.setText("")
        registrationPassword!!.setText("")
        registrationPassword2!!.setText("")

        nameParent!!.error = null
        seNameParent!!.error = null
        emailParent!!.error = null
        passwordParent!!.error = null
        password2Parent!!.error = null
    }

    companion object {
        /**
         * Prefix for this class's log lines.
         */
        const val TAG = "RegistrationActivity"

        /**
         * Intent extra key read by setSkipAvailable; when it is absent, skipping is off.
         */
        const val IS_SKIP_AVAILABLE = "IS_SKIP_AVAILABLE"

        /**
         * Character cap for the email field, applied in setupEmailButton.
         */
        private const val MAX_EMAIL_LENGTH = 254
        /**
         * Request code for Google sign-in, distinct from the picker's and the permission request's.
         */
        private const val RC_SIGN_IN = RegistrationViewModel.GOOGLE_SIGN_IN_REQUEST
    }
}
