/*
 * Builds an informational dialog from a layout and logs an analytics event each time the dialog is
 * created. Tapping the submit-idea text opens an external web page and then closes the dialog.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visitWebsite
import com.dradavia.zoopix.android.util.AnalyticsUtils

class ZTInfoDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Runs on every onCreateDialog, so recreating the dialog logs the event again.
        AnalyticsUtils.trackCustomEvent("ZT_info_dialog")

        val activity = activity ?: throw IllegalStateException("LearnMorePetShowDialog: activity can not be null")

        val builder = AlertDialog.Builder(activity, R.style.AlertDialogWhiteTheme)

        val v = LayoutInflater.from(activity).inflate(R.layout.zootivity_info_dialog, null)
        v.findViewById<TextView>(R.id.txt_submit_idea).setOnClickListener {
            activity.visitWebsite("https://app.example/pitch-idea/")
            // Closes the dialog after the page is opened, so it is gone when the user comes back.
            dismiss()
        }

        builder.setView(v)

        return builder.create()
    }
}
