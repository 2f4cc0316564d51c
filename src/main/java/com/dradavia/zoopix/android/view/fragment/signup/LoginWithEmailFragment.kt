/*
 * Runs the email-and-password login screen: it checks the two fields locally, then hands the login
 * to AuthenticationRepository on a background thread and shows the outcome. When a login starts,
 * attemptLogin makes the login button unclickable and calls showProgress(true). onLoginFailure
 * later makes the button clickable again, puts back its label and calls showProgress(false). The
 * password and email touch listeners hide their field's error text whenever the field is touched.
 * The password field's end icon switches between masked and plain text. Links lead to sign-up,
 * forgot-password and back.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SystemUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import org.jetbrains.anko.doAsync
import timber.log.Timber
import java.io.IOException

class LoginWithEmailFragment : ZoopixFragment() {

    /**
     * Inflates with attachToRoot false because the fragment framework adds the returned view to
     * the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_login_with_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any touch on the password field hides its error; only a finger lift over the end icon
        // toggles visibility, and other touches fall through.
        requireView().findViewById<EditText>(R.id.edit_password).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                requireView().findViewById<TextView>(R.id.txt_password_error)?.invisible()
                if (event.action == MotionEvent.ACTION_UP && context != null) {
                    // The touch counts as an icon tap when rawX is at or beyond the field's right
                    // edge minus the end drawable's width, e.g. right 1000 and icon width 48 means
                    // rawX >= 952.
                    if (event.rawX >= (requireView().findViewById<EditText>(R.id.edit_password).right - requireView().findViewById<EditText>(R.id.edit_password).compoundDrawables[2].bounds.width())) {
                        requireView().findViewById<EditText>(R.id.edit_password).compoundDrawables[2].bounds
                        // A null transformation means the password is shown as plain text, so a
                        // tap masks it and shows the "off" icon; otherwise it unmasks and shows
                        // the "on" icon.
                        var newDrawable: Drawable?
                        if (requireView().findViewById<EditText>(R.id.edit_password).transformationMethod == null) {
                            requireView().findViewById<EditText>(R.id.edit_password).transformationMethod = PasswordTransformationMethod()
                            newDrawable = ContextCompat.getDrawable(context!!, R.drawable.wrapped_password_off)
                        } else {
                            requireView().findViewById<EditText>(R.id.edit_password).transformationMethod = null
                            newDrawable = ContextCompat.getDrawable(context!!, R.drawable.wrapped_password_on)
                        }

                        // The new icon copies the old icon's bounds because setCompoundDrawables
                        // draws each drawable at the bounds already set on it.
                        newDrawable?.setBounds(requireView().findViewById<EditText>(R.id.edit_password).compoundDrawables[2].bounds)

                        requireView().findViewById<EditText>(R.id.edit_password).setCompoundDrawables(null, null, newDrawable, null)
                        return true // consume the touch on the toggle icon
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false
            }
        })
        // Touching the email field only hides its error and never consumes the event.
        requireView().findViewById<EditText>(R.id.edit_email).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                requireView().findViewById<TextView>(R.id.txt_email_error)?.invisible()
                return false
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.btn_login).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                attemptLogin()
            }
        })
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                AnalyticsUtils.trackCustomEvent("back on login with email")
                activity?.onBackPressed()
            }
        })

        // signup link
        val signUpText = object: ClickableSpan() {
            override fun onClick(view: View) {
                val activity = context as? AppCompatActivity
                if (activity != null) {
                    AnalyticsUtils.trackCustomEvent("tap on sign up from login with email")
                    NavigatorUtils.navigateFromLoginWithEmailToSignUp(activity)
                }
            }
        }

        val signUpAction = resources.getString(R.string.action_sign_up_short)
        val s = SpannableString(signUpAction)
        // The span covers the whole label, from 0 to its length, so the entire text is tappable.
        s.setSpan(signUpText, 0, signUpAction.length, 0)
        requireView().findViewById<TextView>(R.id.txt_sign_up).setText(s, TextView.BufferType.SPANNABLE)
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan; without it the
        // span gets no clicks.
        requireView().findViewById<TextView>(R.id.txt_sign_up).movementMethod = LinkMovementMethod()

        requireView().findViewById<TextView>(R.id.txt_forgot_password).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                AnalyticsUtils.trackCustomEvent("tap on forgot password")
                val activity = context as? AppCompatActivity
                if (activity != null) {
                    NavigatorUtils.navigateFromLoginToForgotPassword(activity)
                }
            }
        })
    }

    /**
     * Clears the button label and makes the button unclickable first so repeat taps cannot start a
     * second attempt. The cancel branch and onLoginFailure both restore it.
     */
    private fun attemptLogin() {
        requireView().findViewById<TextView>(R.id.txt_login_with_email).text = ""
        requireView().findViewById<ConstraintLayout>(R.id.btn_login).isClickable = false

        requireView().findViewById<TextView>(R.id.txt_password_error).invisible()
        requireView().findViewById<TextView>(R.id.txt_email_error).invisible()

        // Store values at the time of the login attempt.
        val email = view!!.findViewById<EditText>(R.id.edit_email).text.toString().trim()
        val password = view!!.findViewById<EditText>(R.id.edit_password).text.toString()

        // Both fields are checked before deciding, so an empty password and a bad email can show
        // their errors at the same time.
        var cancel = false

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            requireView().findViewById<TextView>(R.id.txt_password_error).text = getString(R.string.error_password_required)
            requireView().findViewById<TextView>(R.id.txt_password_error).visible()
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            requireView().findViewById<TextView>(R.id.txt_email_error).text = getString(R.string.error_field_required)
            requireView().findViewById<TextView>(R.id.txt_email_error).visible()
            cancel = true
        } else if (!isEmailValid(email)) {
            requireView().findViewById<TextView>(R.id.txt_email_error).text = getString(R.string.error_invalid_email)
            requireView().findViewById<TextView>(R.id.txt_email_error).visible()
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login.
            requireView().findViewById<ConstraintLayout>(R.id.btn_login).isClickable = true
            requireView().findViewById<TextView>(R.id.txt_login_with_email).text = getString(R.string.action_log_in)
        } else {
            // Show a progress spinner, and kick off a background task to perform the user login attempt.
            showProgress(true)
            AnalyticsUtils.trackCustomEvent("login button",hashMapOf("source" to "Email"))
            // The repository call runs off the main thread. If the context is gone by then, no
            // login is attempted.
            doAsync {
                context?.let { ctx ->
                    val deviceId = PreferenceUtils.getDeviceId() ?: SystemUtils.getAdvertisingDeviceId(ctx)
                    AuthenticationRepository.localLogin(ctx, email, password, deviceId,{
                        onLoginSuccess(it)
                    }, {
                        onLoginFailure(it)
                    })
                }
            }
        }

    }

    /**
     * Routes a failure to the most specific place. An IOException shows the load-error dialog and
     * puts its title under the email field. Otherwise the server message goes under the email or
     * password field when it contains that field's localized word, or into a dialog if it contains
     * neither.
     */
    internal fun onLoginFailure(it: ErrorResponse) {
        Timber.e(Exception("LoginError"), "Login error: ${it.error?.message}")
        if (it.throwable is IOException) {
            val stateTitleRes = R.string.page_load_error_title
            val messageRes = R.string.page_load_error
            showErrorDialog(getString(stateTitleRes), getString(messageRes))
            requireView().findViewById<TextView>(R.id.txt_email_error).text = getString(stateTitleRes)
            requireView().findViewById<TextView>(R.id.txt_email_error).visible()
        } else it.error?.let { error ->
            val errorMessage = error.message?.toString()
            errorMessage?.let {
                if (it.contains(getString(R.string.email))) {
                    requireView().findViewById<TextView>(R.id.txt_email_error).text = it
                    requireView().findViewById<TextView>(R.id.txt_email_error).visible()
                } else if (it.contains(getString(R.string.password))) {
                    requireView().findViewById<TextView>(R.id.txt_password_error).text = it
                    requireView().findViewById<TextView>(R.id.txt_password_error).visible()
                } else {
                    showErrorDialog(getString(R.string.error), it)
                }
            }
        }
        // These resets run for every failure path so the user can retry.
        requireView().findViewById<ConstraintLayout>(R.id.btn_login).isClickable = true
        requireView().findViewById<TextView>(R.id.txt_login_with_email).text = getString(R.string.action_log_in)
        showProgress(false)
    }

    private fun isEmailValid(email: String): Boolean {
        return email.let { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
    }

    /**
     * Shows the progress UI and disables the login actions.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        // The login button and both links are disabled while a request is in flight and enabled
        // again afterwards.
        requireView().findViewById<ConstraintLayout>(R.id.btn_login).isEnabled = !show
        requireView().findViewById<TextView>(R.id.txt_forgot_password).isEnabled = !show
        requireView().findViewById<TextView>(R.id.txt_sign_up).isEnabled = !show
        // Visibility is set at once and then again when the fade ends, so the bar is shown before
        // fading in and gone after fading out.
        requireView().findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.login_progress).animate()
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Uses the nullable view because the fragment's view may already be
                        // destroyed when the animation ends.
                        view?.findViewById<ProgressBar>(R.id.login_progress)?.visibility =
                                if (show) View.VISIBLE else View.GONE
                    }
                })
    }

    /**
     * Returns the fixed content name this screen reports to the base fragment.
     */
    override fun getContentName() = "login_with_email"
}
