/*
 * Runs the email sign-up screen: onViewCreated wires the log-in link, the terms text, the password
 * show/hide icon and the buttons, and the sign-up button calls attemptSignUp. attemptSignUp clears
 * old errors, reads the fields, calls showProgress(true) and registers the user on a background
 * thread. On success it logs in with the same credentials and navigates on according to the
 * business switch. On failure it puts server messages under the matching fields or in a dialog,
 * then calls showProgress(false). doBack uses the enabled state that showProgress sets to block
 * back navigation while a request runs.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.request.UserRequest
import com.dradavia.zoopix.android.network.api.response.DataResponse
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.network.api.response.RegisterUserResponse
import com.dradavia.zoopix.android.network.api.response.SessionResponse
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.repository.UsersRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_sign_up_with_email.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Implements the activity's back listener so that doBack can refuse to leave while a sign-up
 * request is in progress.
 */
class SignUpWithEmailFragment : ZoopixFragment(), MainActivity.OnBackPressedListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_sign_up_with_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val signUpText = resources.getString(R.string.action_log_in)
        val ss = SpannableString(signUpText)
        // The span runs from 0 to the text's length, so the whole log-in label is one tappable
        // link.
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // If the fragment is detached or its host is not an AppCompatActivity, the cast
                // yields null and the tap does nothing.
                val context = this@SignUpWithEmailFragment.context as? AppCompatActivity
                context?.run {
                    AnalyticsUtils.trackCustomEvent("tap on login from sign up with email")
                    NavigatorUtils.navigateFromSignUpWithEmailToLogin(this)
                }
            }
        }, 0, signUpText.length, 0)
        requireView().txt_sign_in.setText(ss, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        requireView().txt_sign_in.movementMethod = LinkMovementMethod()

        setupLicenseAndPrivacyPolicySpan(requireView().txt_terms_and_conditions)

        // Any touch hides the password error. On ACTION_UP the tap counts as hitting the end icon
        // when rawX lies within the icon's width of the field's right edge, e.g. right 1000 and
        // icon width 48 means rawX of 952 or more.
        requireView().edit_password.setOnTouchListener { _, event ->
            requireView().txt_password_error?.invisible()

            if (event.action == MotionEvent.ACTION_UP) {
                context?.let {context ->
                    if (event.rawX >= requireView().edit_password.right - requireView().edit_password.compoundDrawables[2].bounds.width()) {
                        requireView().edit_password.compoundDrawables[2].bounds

                        val passwordIcon: Drawable?
                        if (requireView().edit_password.transformationMethod == null) {
                            requireView().edit_password.transformationMethod = PasswordTransformationMethod()
                            passwordIcon = ContextCompat.getDrawable(context, R.drawable.wrapped_password_off)
                        } else {
                            requireView().edit_password.transformationMethod = null
                            passwordIcon = ContextCompat.getDrawable(context, R.drawable.wrapped_password_on)
                        }

                        // The new drawable takes the old icon's bounds because
                        // setCompoundDrawables draws with the bounds already set and does not size
                        // the drawable itself.
                        passwordIcon?.bounds = requireView().edit_password.compoundDrawables[2].bounds

                        requireView().edit_password.setCompoundDrawables(null, null, passwordIcon, null)
                        // Consuming the icon tap stops the EditText from also handling it.
                        // Returning false elsewhere keeps normal focus and cursor behaviour.
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }

        // Touching the email or name field only clears that field's error. It returns false so the
        // field still takes focus.
        requireView().edit_email.setOnTouchListener { _, _ ->
            requireView().txt_email_error?.invisible()
            return@setOnTouchListener false
        }

        requireView().edit_name.setOnTouchListener { _, _ ->
            requireView().txt_name_error?.invisible()
            return@setOnTouchListener false
        }

        requireView().btn_sign_up.setOnClickListener {
            attemptSignUp()
        }

        requireView().btn_back.setOnClickListener {
            AnalyticsUtils.trackCustomEvent("back on sign up with email")
            activity?.onBackPressed()
        }
    }

    override fun doBack() {
        // btn_sign_up is disabled only by showProgress(true), so back presses are ignored until a
        // result handler calls showProgress(false).
        if (requireView().btn_sign_up.isEnabled) {
            super.doBack()
        }
    }

    private fun attemptSignUp() {
        // The button label is blanked and clicks are blocked. The failure handlers restore both;
        // the success path navigates away instead.
        requireView().txt_login_with_email.text = ""
        requireView().btn_sign_up.isClickable = false

        // Reset errors.
        requireView().txt_name_error.text = null
        requireView().txt_name_error.invisible()
        requireView().txt_email_error.text = null
        requireView().txt_email_error.invisible()
        requireView().txt_password_error.text = null
        requireView().txt_password_error.invisible()

        // Store values at the time of the signup attempt.
        val nameStr = requireView().edit_name.text.toString().trim()
        val emailStr = requireView().edit_email.text.toString().trim()
        val passwordStr = requireView().edit_password.text.toString()
        // The switch state is read here on the main thread, and the background lambdas use this
        // captured value.
        val isBusiness = requireView().switch_is_business.isChecked

        showProgress(true)
        doAsync {
            // If the fragment has lost its context by the time the background block runs, nothing
            // is sent and the progress state stays on.
            context?.let {mContext ->
                var deviceId = PreferenceUtils.deviceId
                if (deviceId == null) {
                    deviceId = SystemUtils.getAdvertisingDeviceId(mContext)
                }

                UsersRepository.registerUser(
                    nameStr,
                    emailStr,
                    passwordStr,
                    if (!isBusiness) UserRequest.Companion.UserType.PET_OWNER else UserRequest.Companion.UserType.BUSINESS_OWNER,
                    deviceId,
                    { response: Response<RegisterUserResponse>? ->
                        if (response != null) {
                            if (response.isSuccessful) {
                                AnalyticsUtils.trackSignUp("Email", true, isBusiness, null)

                                // Registration does not return a session, so the same email,
                                // password and device id are used at once to log in locally.
                                AuthenticationRepository.localLogin(
                                    mContext,
                                    emailStr,
                                    passwordStr,
                                    deviceId,
                                    { response: Response<DataResponse<SessionResponse>> ->
                                        if (response.isSuccessful) {
                                            val userDetails = response.body()
                                            // The server's type string is upper-cased and mapped
                                            // with valueOf, e.g. "business_owner" becomes
                                            // BUSINESS_OWNER. A value that names no enum constant
                                            // makes valueOf throw.
                                            userDetails?.data?.type?.toUpperCase()?.let {
                                                UserUtils.saveUserType(mContext, UserRequest.Companion.UserType.valueOf(it))
                                            }

                                            val currentContext = this@SignUpWithEmailFragment.context as? AppCompatActivity
                                            currentContext?.run {
                                                if (isBusiness) {
                                                    // Both branches pop back to the auth_navigation
                                                    // destination without removing it, then push the
                                                    // next onboarding screen for the chosen user type.
                                                    NavigatorUtils.currentController?.popBackStack(R.id.auth_navigation, false)
                                                    NavigatorUtils.navigateToCreateBusinessAbout(this)
                                                } else {
                                                    NavigatorUtils.currentController?.popBackStack(R.id.auth_navigation, false)
                                                    NavigatorUtils.navigateToTellUsAboutYou(this)
                                                }
                                            }
                                        }
                                    }, { errorResponse: ErrorResponse ->
                                        uiThread {
                                            // This failure shows the server message in a dialog
                                            // only when one exists, and always re-enables sign-up.
                                            context?.run {
                                                errorResponse.error?.message?.let {
                                                    showErrorDialog(getString(R.string.error), it)
                                                }

                                                requireView().btn_sign_up?.isClickable = true
                                                requireView().txt_login_with_email?.text = getString(R.string.action_sign_up_short)

                                                showProgress(false)
                                            }
                                        }
                                    })
                            } else {
                                context?.run {
                                    response.errorBody()?.let {
                                        // The error body holds an "error" field whose value is
                                        // itself a JSON string with a "message" field, so it is
                                        // parsed twice. Anything else is skipped here. The
                                        // body can only be read once.
                                        val errorMessage = try {
                                            // it.string() consumes the error body, so this parse
                                            // is the only read of it.
                                            val errorString = JSONObject(it.string()).getString("error")
                                            JSONObject(errorString).getString("message")
                                        } catch (e: JSONException) {
                                            return@let
                                        }
                                        // Analytics records the failed sign-up only when the
                                        // message could be parsed, because a JSONException returns
                                        // from the let block first.
                                        AnalyticsUtils.trackSignUp("Email", false, isBusiness, errorMessage)

                                        uiThread {
                                            // Example: "Validation error: Email must be
                                            // unique,\nValidation error: Password too short"
                                            // splits into "", "Email must be unique,\n" and
                                            // "Password too short". The blank piece is skipped and
                                            // the trailing ",\n" is cut.
                                            for (error in errorMessage.split("Validation error: ")) {
                                                if (!error.isBlank()) {
                                                    val errorText = if (error.endsWith(",\n")) {
                                                        error.substringBeforeLast(",\n")
                                                    } else {
                                                        error
                                                    }
                                                    when {
                                                        // Matching ignores case, and the password check
                                                        // comes first, so a message that mentions both
                                                        // password and email goes under the password field.
                                                        // Messages that match neither go under the name
                                                        // field.
                                                        errorText.contains(getString(R.string.password), true) -> {
                                                            requireView().txt_password_error?.text = errorText
                                                            requireView().txt_password_error?.visible()
                                                        }
                                                        errorText.contains(getString(R.string.email), true) -> {
                                                            requireView().txt_email_error?.text = errorText
                                                            requireView().txt_email_error?.visible()
                                                        }
                                                        else -> {
                                                            requireView().txt_name_error?.text = errorText
                                                            requireView().txt_name_error?.visible()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // This runs whether or not the body could be parsed, so the
                                    // form is always unlocked after an unsuccessful response.
                                    uiThread {
                                        showProgress(false)

                                        requireView().btn_sign_up?.isClickable = true
                                        requireView().txt_login_with_email?.text = getString(R.string.action_sign_up_short)
                                    }
                                }
                                // Unit makes the callback lambda end with Unit instead of the
                                // value of context?.run.
                                Unit
                            }
                        }
                    },
                    { throwable: Throwable ->
                        if (throwable is IOException) {
                            context?.run {
                                val errorTitle = getString(R.string.page_load_error_title)
                                showErrorDialog(errorTitle, getString(R.string.page_load_error))

                                uiThread {
                                    requireView().txt_email_error?.text = errorTitle
                                    requireView().txt_email_error?.visible()

                                    showProgress(false)

                                    requireView().btn_sign_up?.isClickable = true
                                    requireView().txt_login_with_email?.text = getString(R.string.action_sign_up_short)
                                }
                            }
                        } else {
                            // Any other throwable is recorded with its message. A dialog appears
                            // only when that message is non-null.
                            AnalyticsUtils.trackSignUp("Email", false, isBusiness, throwable.message)
                            context?.run {
                                uiThread {
                                    throwable.message?.let {
                                        showErrorDialog(getString(R.string.error), it)
                                    }

                                    showProgress(false)

                                    requireView().btn_sign_up?.isClickable = true
                                    requireView().txt_login_with_email?.text = getString(R.string.action_sign_up_short)
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        requireView().btn_sign_up.isEnabled = !show
        requireView().txt_sign_in.isEnabled = !show
        requireView().btn_back.isClickable = !show

        // The overlay covers the terms text so that its links cannot be tapped during a request.
        requireView().view_terms_and_conditions_overlay.visibility = if (show) View.VISIBLE else View.GONE
        requireView().sign_up_progress.visibility = if (show) View.VISIBLE else View.GONE

        // Visibility is set before the fade starts and set again when the animation ends. Alpha
        // moves to 1 when showing and to 0 when hiding.
        requireView().sign_up_progress.animate()
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        requireView().sign_up_progress?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Returns the fixed label "register" as this screen's content name.
     */
    override fun getContentName(): String {
        return "register"
    }
}
