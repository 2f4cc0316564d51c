/*
 * Shows the main sign-up screen, where each control logs an analytics event and then navigates or
 * starts a Facebook login. onViewCreated wires a clickable log-in link, the email sign-up button,
 * an image that forwards taps to the Facebook LoginButton, and a back button shown only when the
 * welcome-screen flag is set. Navigation runs only when the host context is an AppCompatActivity.
 * Unlike the login screen, it does not sign out of Google on creation.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.login.widget.LoginButton
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils

class MainSignUpFragment: AuthenticationFragment() {

    override fun getContentName() = "main_sign_up"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_main_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The log-in span logs the event and navigates only when the host is an AppCompatActivity.
        // Otherwise a tap on it is ignored.
        val signInSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (context as? AppCompatActivity)?.let {
                    AnalyticsUtils.trackCustomEvent("tap on login from main sign up")
                    NavigatorUtils.navigateFromSignUpToLogin(it)
                }
            }
        }

        resources.getString(R.string.action_log_in).let {
            val spannable = SpannableString(it)
            // Covering indices 0 to the string length makes the whole log-in label one link.
            spannable.setSpan(signInSpan, 0, it.length, 0)
            requireView().findViewById<TextView>(R.id.txt_sign_in).setText(spannable, TextView.BufferType.SPANNABLE)
            // The TextView needs LinkMovementMethod to pass touches to the ClickableSpan.
            requireView().findViewById<TextView>(R.id.txt_sign_in).movementMethod = LinkMovementMethod()
        }

        // The analytics event is logged before the host check, so it is recorded even when
        // navigation is skipped.
        requireView().findViewById<ConstraintLayout>(R.id.btn_sign_up).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                AnalyticsUtils.trackCustomEvent("tap on sign up with email")

                (context as? AppCompatActivity)?.let {
                    NavigatorUtils.navigateToSignUpWithEmail(it)
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.img_facebook_btn).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("tap on sign up with facebook")
            // Forwards the image tap to the LoginButton's click handling via performClick.
            requireView().findViewById<LoginButton>(R.id.facebook_button).performClick()
        }

        context?.let {
            // The back button is shown and wired only when the welcome-screen flag is set. It
            // defers to the activity's back handling.
            if (UserUtils.getShowWellcomeScreen(it)) {
                requireView().findViewById<ImageView>(R.id.btn_back).visible()
                requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
                    AnalyticsUtils.trackCustomEvent("back on main sign up")
                    activity?.onBackPressed()
                }
            }
        }
    }

}
