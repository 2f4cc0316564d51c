/*
 * Shows the confirmation screen after an email has been sent. onCreate reads the address and a
 * from-settings flag from the fragment arguments. onViewCreated then uses them, so they must be
 * set before the view is built. The go-to-login button is hidden when opened from settings;
 * otherwise it pops back to the login-with-email destination. The message text has the address
 * coloured and bolded inside it.
 */
package com.dradavia.zoopix.android.view.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

class EmailSentFragment : ZoopixFragment() {

    /**
     * Stays false when the arguments lack ARG_FROM_SETTINGS, so the go-to-login button is shown by
     * default.
     */
    private var fromSettings: Boolean = false
    /**
     * Stays empty when no ARG_EMAIL argument is supplied.
     */
    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            if (args.containsKey(ARG_EMAIL)) {
                // Falls back to "" when the key exists but holds a null string.
                email = args.getString(ARG_EMAIL, "")
            }
            if (args.containsKey(ARG_FROM_SETTINGS)) {
                fromSettings = args.getBoolean(ARG_FROM_SETTINGS)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_email_sent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opened from settings, there is no login screen to return to, so the button is hidden
        // instead of wired.
        if (fromSettings) {
            this.view!!.findViewById<ConstraintLayout>(R.id.btn_go_login)?.gone()
        } else {
            this.view!!.findViewById<ConstraintLayout>(R.id.btn_go_login).setOnClickListener {
                AnalyticsUtils.trackCustomEvent("tap on go to login from email sent")
                // With inclusive false, entries above login_with_email_dest are popped and that
                // destination stays on top.
                NavigatorUtils.getCurrentController()?.popBackStack(R.id.login_with_email_dest, false)
            }
        }

        this.view!!.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            AnalyticsUtils.trackCustomEvent("back on email sent")
            activity?.onBackPressed()
        }

        val html = resources.getString(R.string.please_check_your_email, email)
        val spanBuilder = SpannableString(html)
        // Highlight the e-mail address inside the message in bold light blue
        context?.let {
            val startIndex = html.indexOf(email)
            val endIndex = startIndex + email.length
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the address from
            // taking on the colour or bold.
            spanBuilder.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(it, R.color.lightBlue)),
                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanBuilder.setSpan(
                StyleSpan(Typeface.BOLD),
                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // SPANNABLE buffer type keeps the colour and bold spans when the text is set.
        this.view!!.findViewById<TextView>(R.id.txt_please_check).setText(spanBuilder, TextView.BufferType.SPANNABLE)
    }

    override fun getContentName(): String {
        return CONTENT_NAME
    }

    companion object {
        const val ARG_EMAIL = "arg email"

        const val ARG_FROM_SETTINGS = "from settings"

        private const val CONTENT_NAME = "email_sent"
    }
}
