/*
 * Shows the first welcome screen with a learn-more button and two inline text links, one to sign
 * up and one to log in. onViewCreated builds each link by wrapping a whole string resource in a
 * ClickableSpan and enabling LinkMovementMethod on its TextView. Every tap navigates only when the
 * host context is an AppCompatActivity. Unlike the other sign-up screens, no tap here logs an
 * analytics event.
 */
package com.dradavia.zoopix.android.view.fragment.signup

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment

class WelcomeFragment: ZoopixFragment() {

    override fun getContentName() = "welcome"

    companion object {

        @JvmStatic
        fun newInstance(): WelcomeFragment {
            return WelcomeFragment()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates without attaching, because the fragment manager places the view in the
        // container.
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.btn_learn_more).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                (context as? AppCompatActivity)?.let {
                    NavigatorUtils.navigateToWhyLoveZooPix(it)
                }
            }

        })

        // The sign-up span navigates only when the host is an AppCompatActivity. Otherwise the tap
        // is ignored.
        val signUpSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (context as? AppCompatActivity)?.let {
                    NavigatorUtils.navigateToSignUp(it)
                }
            }
        }

        resources.getString(R.string.action_sign_up_short).let {
            val spannable = SpannableString(it)
            // The span covers indices 0 to the label length, so the whole sign-up text is the
            // link.
            spannable.setSpan(signUpSpan, 0, it.length, 0)
            requireView().findViewById<TextView>(R.id.txt_sign_up).setText(spannable, TextView.BufferType.SPANNABLE)
            // LinkMovementMethod lets the TextView pass touches to the span. Without it the link
            // would not react.
            requireView().findViewById<TextView>(R.id.txt_sign_up).movementMethod = LinkMovementMethod()
        }

        // The log-in span is built the same way as the sign-up span, but it leads to the login
        // screen.
        val logInSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (context as? AppCompatActivity)?.let {
                    NavigatorUtils.navigateToLogin(it)
                }
            }
        }

        resources.getString(R.string.action_log_in).let {
            val spannable = SpannableString(it)
            // The whole log-in label, from index 0 to its length, becomes clickable.
            spannable.setSpan(logInSpan, 0, it.length, 0)
            requireView().findViewById<TextView>(R.id.txt_log_in).setText(spannable, TextView.BufferType.SPANNABLE)
            requireView().findViewById<TextView>(R.id.txt_log_in).movementMethod = LinkMovementMethod()
        }
    }

}
