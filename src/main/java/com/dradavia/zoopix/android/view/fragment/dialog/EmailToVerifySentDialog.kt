/*
 * Confirms that a verification email was sent and shows the address taken from the activity-scoped
 * ProfileViewModel. It can also show a sub-message, part of which acts as a link to the email edit
 * screen. The ARG_SHOW_CHANGE_EMAIL argument decides whether that sub-message is visible, and it
 * defaults to true. Tapping the link calls goToChangeEmail, which logs an event, navigates and
 * dismisses the dialog.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

class EmailToVerifySentDialog : BaseDialogFragment() {


    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Defaults to true, so the change-email link shows unless the arguments turn it off.
     */
    private var showChangeEmail: Boolean = true


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        arguments?.let {
            showChangeEmail = it.getBoolean(ARG_SHOW_CHANGE_EMAIL, true)
        }

        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        profileViewModel = ViewModelProviders.of(activity).get(ProfileViewModel::class.java)

        val builder = AlertDialogBuilderCustom(activity)
        val inflater = LayoutInflater.from(activity)
        //Setup the view
        val customView = inflater.inflate(R.layout.dialog_category_info, null)
        customView.findViewById<TextView>(R.id.txt_dialog_title).setText(R.string.email_sent)
        val txtDesc = customView.findViewById<TextView>(R.id.txt_dialog_text)
        val txtDescPull = customView.findViewById<TextView>(R.id.txt_submessage_text)

        val text = activity.getString(R.string.email_change)
        val ss = SpannableString(text)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                goToChangeEmail()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link is colored with the primary color, drawn on top of the default link
                // styling from super.
                ds.color = ContextCompat.getColor(activity.applicationContext, R.color.primary)
            }
        }
        // Only the text from index 16 to the end is clickable and colored, so the first 16
        // characters stay plain. The string must be at least 16 characters long, or setSpan
        // throws.
        ss.setSpan(clickableSpan, 16, ss.toString().length, 0)
        txtDescPull.setText(ss, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        txtDescPull.movementMethod = LinkMovementMethod.getInstance()

        if (showChangeEmail) {
            txtDescPull.visible()
        } else {
            txtDescPull.gone()
        }

        // With no profile or no email, the description keeps whatever text the layout defines.
        profileViewModel.profile.value?.let { profile ->
            profile.petGuardianEmail?.let { email ->
                txtDesc.text = activity.getString(R.string.email_sent_message, email)
            }

        }
        builder.setView(customView)

        // Add action buttons
        builder.setPositiveButton(R.string.ok) { _, _ ->
            dismiss()
        }

        return builder.create()
    }

    /**
     * The function is internal so the anonymous span can call it.
     */
    internal fun goToChangeEmail() {
        AnalyticsUtils.trackCustomEvent("change_email")

        (activity as? AppCompatActivity)?.run {
            NavigatorUtils.navigateToEditPetGuardianEmail(this, true)
        }
        dismiss()
    }

    companion object {
        /**
         * Argument key read in onCreateDialog; when it is absent, the link is shown.
         */
        const val ARG_SHOW_CHANGE_EMAIL = "ChangeEmail"
        const val TAG = "EmailToVerifySentDialog"
    }


}
