/*
 * Shows the main login screen, where each tap logs an analytics event and then navigates or starts
 * a provider login. On creation it signs out of Google when the stored flag says the user logged
 * in with Google. Once the view exists, onViewCreated wires the email button, two Facebook
 * controls, a clickable sign-up link and, only when the welcome-screen flag is set, a back button.
 * Navigation runs only when the host context is an AppCompatActivity; otherwise the tap does
 * nothing after logging.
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

class MainLoginFragment: AuthenticationFragment() {

    override fun getContentName() = "main_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (context as? AppCompatActivity)?.let {
            if (UserUtils.getLoggedInWithGoogle(it)) {
                UserUtils.signOutFromGoogle(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() is valid here because onViewCreated runs only after onCreateView returned
        // a view. The event is tracked even if the host check below fails.
        requireView().findViewById<ConstraintLayout>(R.id.btn_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AnalyticsUtils.trackCustomEvent("tap on login with email")

                (context as? AppCompatActivity)?.let {
                    NavigatorUtils.navigateToLoginWithEmail(it)
                }
            }
        })

        // This listener records which provider was used. It also fires when img_facebook_btn
        // forwards its tap through performClick.
        requireView().findViewById<LoginButton>(R.id.facebook_button).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("login button",
                hashMapOf("source" to "Facebook"))
        }

        requireView().findViewById<ImageView>(R.id.img_facebook_btn).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("tap on sign up with facebook")
            // performClick invokes the LoginButton's click listener, so one image tap logs "tap on
            // sign up with facebook" and then "login button" with source Facebook.
            requireView().findViewById<LoginButton>(R.id.facebook_button).performClick()
        }

        val signUpSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (context as? AppCompatActivity)?.let {
                    AnalyticsUtils.trackCustomEvent("tap on sign up from main login")
                    NavigatorUtils.navigateFromMainLoginToSignUp(it)
                }
            }
        }

        resources.getString(R.string.action_sign_up_short).let {
            val spannable = SpannableString(it)
            // The span runs from index 0 to the string length, so every character of the label is
            // clickable. For example, a 7-character label gets a span over indices 0 to 7.
            spannable.setSpan(signUpSpan, 0, it.length, 0)
            requireView().findViewById<TextView>(R.id.txt_sign_up).setText(spannable, TextView.BufferType.SPANNABLE)
            // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpan,
            // and the link would not respond.
            requireView().findViewById<TextView>(R.id.txt_sign_up).movementMethod = LinkMovementMethod()
        }

        context?.let {
            // The back button keeps its layout visibility unless this flag is set. When it is set,
            // the button is shown and hands back handling to the activity.
            if (UserUtils.getShowWellcomeScreen(it)) {
                requireView().findViewById<ImageView>(R.id.btn_back).visible()
                requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
                    AnalyticsUtils.trackCustomEvent("back on main login")
                    activity?.onBackPressed()
                }
            }
        }
    }

}
