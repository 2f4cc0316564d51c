/*
 * Lets the user report a post or another user by picking one of four reasons, confirming in a
 * second dialog with a free-text description, and sending the report through ModerationRepository
 * on a background thread. onCreateDialog reads the reported id, pet id and report type from the
 * fragment arguments, sets the title and wires every reason row to reportPost or reportUser. Each
 * of those builds and shows its own AlertDialog and then dismisses this fragment, so the
 * confirmation step lives on without it. Results come back as toasts on the UI thread, with
 * isDuplicateReport telling an already-reported error apart from other failures.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.repository.ModerationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class SelectReasonDialog : BaseDialogFragment() {

    /**
     * The type values and the matching tag values are the same strings, so a tag passed where a
     * type is expected still selects the same branch.
     */
    companion object {
        val ARG_REPORTED_ID: String = "id"
        val ARG_REPORTED_PET_ID: String = "reported_pet_id"
        val ARG_REPORT_TYPE: String = "report type"
        val REPORT_TYPE_USER: String = "report user"
        val REPORT_TYPE_POST: String = "report post"
        val TAG_REPORT_POST: String = "report post"
        val TAG_REPORT_USER: String = "report user"
    }

    /**
     * When the fragment has no arguments, no view is set and the returned dialog shows no reason
     * rows at all.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_reason, null)
        val activity = activity as AppCompatActivity
        val builder = AlertDialog.Builder(activity)
        val arguments = arguments

        if (arguments != null) {
            // getInt yields 0 for an absent key, so a missing id or pet id is sent to the
            // repository as 0.
            val reportedId = arguments.getInt(ARG_REPORTED_ID)
            val reportedPetId = arguments.getInt(ARG_REPORTED_PET_ID)

            // Any other type string, including null when the key is absent, takes the user branch
            // below.
            if (arguments.getString(ARG_REPORT_TYPE) == REPORT_TYPE_POST) {
                // Tracked each time the dialog is created, before any reason is picked.
                AnalyticsUtils.trackCustomEvent("report_post")
                val txtTitle = view.findViewById<TextView>(R.id.txt_report_title)
                txtTitle.text = activity.getString(R.string.title_report_post_reason)

                // The reason sent and tracked is the localized label, so its text depends on the
                // device language.
                view.findViewById<TextView>(R.id.report_option_non_animal_related).setOnClickListener {
                    val reportReason = getString(R.string.report_options_non_animal_related)
                    reportPost(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_animal_abuse).setOnClickListener {
                    val reportReason = getString(R.string.report_options_animal_abuse)

                    reportPost(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_innapropiate_behavior).setOnClickListener {
                    val reportReason = getString(R.string.report_options_inappropriate_behavior)

                    reportPost(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_spam).setOnClickListener {
                    val reportReason = getString(R.string.report_options_spam)

                    reportPost(activity, reportedId, reportReason, reportedPetId)
                }
            } else {
                // Same four rows as the post branch, but routed to reportUser, which insists on a
                // description.
                AnalyticsUtils.trackCustomEvent("report_user")
                val txtTitle = view.findViewById<TextView>(R.id.txt_report_title)
                txtTitle.text = activity.getString(R.string.title_report_user_reason)

                view.findViewById<TextView>(R.id.report_option_non_animal_related).setOnClickListener {
                    val reportReason = getString(R.string.report_options_non_animal_related)

                    reportUser(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_animal_abuse).setOnClickListener {
                    val reportReason = getString(R.string.report_options_animal_abuse)

                    reportUser(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_innapropiate_behavior).setOnClickListener {
                    val reportReason = getString(R.string.report_options_inappropriate_behavior)

                    reportUser(activity, reportedId, reportReason, reportedPetId)
                }

                view.findViewById<TextView>(R.id.report_option_spam).setOnClickListener {
                    val reportReason = getString(R.string.report_options_spam)

                    reportUser(activity, reportedId, reportReason, reportedPetId)
                }
            }

            // Only reached with arguments present; the layout is attached after all listeners are
            // bound.
            builder.setView(view)
        }

        return builder.create()
    }
    
    fun reportPost(activity: AppCompatActivity, reportedId: Int, reason: String, reportedPetId: Int) {
        // Fails with a cast error unless the fragment is attached to an AppCompatActivity.
        val context = context as AppCompatActivity

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.title_confirm_report_post))
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_report_description, null)

        builder.setView(view)
        builder.setMessage(context.getString(R.string.message_confirm_report))
        // Logged when the confirmation opens, so cancelled reports are counted here too.
        AnalyticsUtils.trackCustomEventToReportReason(reason, "post")
        // The default button handling closes the dialog on click, so a blank description is
        // accepted for posts.
        builder.setPositiveButton(context.getString(R.string.report)) { _, _ ->
            val editText: EditText = view.findViewById(R.id.edit_description)
            val description = editText.text.toString()

            // The request runs off the main thread; uiThread posts the toast back. A null response
            // produces no toast at all.
            doAsync {
                val response = ModerationRepository.reportPost(activity, reportedId, reason, description, reportedPetId)
                if (response != null) {
                    uiThread {
                        if (response.isSuccessful) {
                            AnalyticsUtils.trackCustomEventPostReported(reason)
                            Toast.makeText(activity, R.string.post_reported, Toast.LENGTH_SHORT)
                                    .show()
                        } else {
                            // The error body can be read only once, so its string is taken here
                            // and passed straight to isDuplicateReport; with no body, nothing is
                            // shown.
                            response.errorBody()?.let {
                                if (isDuplicateReport(it.string())) {
                                    Toast.makeText(context, R.string.post_already_reported, Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    Toast.makeText(activity, R.string.post_reported_error, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    }
                }
            }
        }

        builder.setNegativeButton(context.getString(R.string.cancel)) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        // The confirmation dialog was built on the activity and captures it in its listeners, so
        // dismissing this fragment right after showing it leaves that dialog usable.
        dismiss()
    }

    fun reportUser(activity: AppCompatActivity, reportedId: Int, reason: String, reportedPetId: Int) {
        val context = context as AppCompatActivity

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.title_confirm_report_user))
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_report_description, null)

        // Any touch on the field hides the blank-description error; returning false lets the
        // EditText still take focus and place the cursor.
        view.findViewById<EditText>(R.id.edit_description).setOnTouchListener { _, _ ->
            val txtError = view.findViewById<TextView>(R.id.txt_description_error)
            txtError.gone()
            false
        }

        builder.setView(view)
        builder.setMessage(context.getString(R.string.message_confirm_report))
        AnalyticsUtils.trackCustomEventToReportReason(reason, "user")
        // Giving the button a listener makes AlertDialog create it, so getButton can find it once
        // the dialog is shown.
        builder.setPositiveButton(context.getString(R.string.report)) { dialog, _ ->

        }

        builder.setNegativeButton(context.getString(R.string.cancel)) { _, _ -> }
        val dialog = builder.create()
        // The positive button is replaced on show so the dialog stays open while the description is blank
        dialog.setOnShowListener {
            // getButton returns the button only after the dialog has been shown, which is why this
            // is set in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val editText: EditText = view.findViewById(R.id.edit_description)
                val description = editText.text.toString()

                // Blank covers whitespace too: "   " keeps the dialog open with the error visible
                // and sends nothing.
                if (description.isBlank()) {
                    val txtError = view.findViewById<TextView>(R.id.txt_description_error)
                    txtError.visible()
                } else {
                    doAsync {
                        val response = ModerationRepository.reportUser(activity, reportedId, reason, description, reportedPetId)
                        if (response != null) {
                            uiThread {
                                if (response.isSuccessful) {
                                    AnalyticsUtils.trackCustomEventUserReported(reason)
                                    Toast.makeText(activity, R.string.user_reported, Toast.LENGTH_SHORT)
                                            .show()
                                } else {
                                    response.errorBody()?.let {
                                        if (isDuplicateReport(it.string())) {
                                            Toast.makeText(context, R.string.user_already_reported, Toast.LENGTH_SHORT)
                                                .show()
                                        } else {
                                            Toast.makeText(activity, R.string.user_reported_error, Toast.LENGTH_SHORT)
                                                .show()
                                        }
                                    }
                                }
                            }


                        }
                    }
                    // Closes the dialog as soon as the request starts, without waiting for it; the
                    // toast appears later on the activity.
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
        // Runs before any confirmation click, so this fragment is gone while the user is still
        // typing the description.
        dismiss()
    }

    /** An error body naming SequelizeUniqueConstraintError marks a duplicate report; a body that is not such JSON does not. */
    private fun isDuplicateReport(errorString: String) = try {
        // The error field holds JSON encoded as a string, so it is parsed twice:
        // {"error":"{\"name\":\"SequelizeUniqueConstraintError\"}"} gives true, and any other name
        // gives false.
        JSONObject(JSONObject(errorString).getString("error")).getString("name") == "SequelizeUniqueConstraintError"
    } catch (e: JSONException) {
        false
    }
}
