/*
 * Lets a user request a password-reset email. The send button calls attemptSend, which rejects an
 * empty address on the spot. Otherwise it shows the progress indicator and calls
 * AuthenticationRepository.forgotPassword inside doAsync, so the callbacks can arrive off the main
 * thread and post their view changes with runOnUiThread. On success this screen is popped and the
 * email-sent screen opened, carrying the fromSettings flag read from the arguments in onCreate. On
 * failure the progress is hidden, an error message is shown where one is available, and analytics
 * records the outcome.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

import kotlinx.android.synthetic.main.fragment_forgot_password.view.*

import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class ForgotPasswordFragment : ZoopixFragment() {

    /**
     * Stays false unless the arguments bundle holds ARG_FROM_SETTINGS, and it is only used when
     * forwarding to the email-sent screen.
     */
    private var fromSettings = false

    companion object {
        const val ARG_FROM_SETTINGS = "from_settings"
    }

    override fun getContentName() = "forgot_password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(ARG_FROM_SETTINGS))
                fromSettings = it.getBoolean(ARG_FROM_SETTINGS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().btn_send.setOnClickListener {
            attemptSend()
        }
        requireView().btn_back.setOnClickListener {
            AnalyticsUtils.trackCustomEvent("back on forgot password")

            activity?.onBackPressed()
        }
    }

    private fun attemptSend() {
        activity?.hideKeyboard()

        // The send label is cleared and the button made unclickable straight away, so a second tap
        // cannot start a parallel request; the validation, server-error and exception paths
        // restore both.
        requireView().txt_send_email.text = ""
        requireView().btn_send.isClickable = false

        var cancel = false
        var focusView: View? = null

        // Clears any error left from an earlier attempt before the field is checked again.
        requireView().edit_email.error = null

        // Store the email at the time of the send attempt.
        val email = requireView().edit_email.text.toString()

        //check that an email was entered
        if (email.isEmpty()) {
            val error = getString(R.string.error_enter_email)
            requireView().edit_email.error = error
            focusView = requireView().edit_email
            cancel = true
            AnalyticsUtils.trackCustomEventForgotPasswordError(false, error)
        }

        if (cancel) {
            // There was an error; don't send and focus the field
            // with the error.
            requireView().btn_send.isClickable = true
            requireView().txt_send_email.text = getString(R.string.send_email)
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and send the reset email
            // in the background.
            showProgress(true)

            // Runs the request on a background thread, which is why every callback below posts its
            // view work through runOnUiThread.
            doAsync {
                AuthenticationRepository.forgotPassword(email,
                    success = onSuccess@{ response ->
                        response?.let {
                            // A null response skips all handling below, so nothing is reset in
                            // that case.
                            if (it.isSuccessful) {
                                activity?.runOnUiThread {
                                    (context as? AppCompatActivity)?.let {
                                        // Popping up to and including forgot_password_dest removes
                                        // this screen first, so the email-sent screen takes its
                                        // place on the back stack.
                                        NavigatorUtils.currentController?.popBackStack(
                                            R.id.forgot_password_dest,
                                            true
                                        )
                                        NavigatorUtils.navigateToEmailSent(
                                            it,
                                            email,
                                            fromSettings
                                        )
                                    }
                                }

                                AnalyticsUtils.trackCustomEventForgotPasswordError(success = true)
                            } else {
                                it.errorBody()?.let { errorBody ->
                                    val errorString = errorBody.string()
                                    // The error body is read as JSON whose "error" field is itself
                                    // a JSON string holding "message", e.g.
                                    // {"error":"{\"message\":\"...\"}"}; any parse failure gives
                                    // null, and only the generic reset below runs.
                                    val jsonError = try {
                                        JSONObject(JSONObject(errorString).getString("error"))
                                            .getString("message")
                                    } catch (ex: JSONException) {
                                        null
                                    }
                                    // Only messages containing the localized word for email are
                                    // shown under the field; isAdded guards the getString call,
                                    // which throws when the fragment is detached.
                                    if (jsonError != null && isAdded && jsonError.contains(getString(R.string.email))) { //error incorrect email
                                        activity?.runOnUiThread {
                                            // The view can be destroyed while the request is in
                                            // flight, and requireView would then throw, so the
                                            // update is dropped instead.
                                            if (view == null) return@runOnUiThread
                                            requireView().txt_email_error.text = jsonError
                                            requireView().txt_email_error.visible()
                                        }
                                    }
                                    jsonError?.let { msg -> AnalyticsUtils.trackCustomEventForgotPasswordError(false, msg) }
                                }
                                // Runs for every unsuccessful response, whether or not a message
                                // was parsed, so the progress indicator is always hidden and the
                                // send label restored.
                                activity?.runOnUiThread {
                                    if (view == null) return@runOnUiThread
                                    showProgress(false)
                                    requireView().txt_send_email.text = getString(R.string.send_email)
                                }
                            }
                        }
                    },
                    error = { e ->
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            showProgress(false)
                            requireView().txt_send_email.text = getString(R.string.send_email)
                            // A network IOException gets a dialog plus its title under the field;
                            // any other exception shows its own message, and only when that
                            // message is non-null.
                            if (e is IOException) {
                                val title = getString(R.string.page_load_error_title)
                                showErrorDialog(title, getString(R.string.page_load_error))
                                requireView().txt_email_error.text = title
                                requireView().txt_email_error.visible()
                            } else {
                                e.message?.let {
                                    requireView().txt_email_error?.text = it
                                    requireView().txt_email_error?.visible()
                                }
                            }
                        }
                    })
            }
        }
    }

    /**
     * Shows or hides the progress indicator while toggling the send button, so taps are blocked
     * exactly while progress is visible. Visibility is set at once and then the alpha animates;
     * the end listener reapplies it through the nullable view, because the view may already be
     * gone when the animation finishes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    override fun showProgress(show: Boolean) {
        requireView().btn_send.isClickable = !show
        requireView().progress.visibility = if (show) View.VISIBLE else View.GONE
        requireView().progress
            .animate()
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view?.progress?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
