/*
 * Asks the repository to send a verification email to the profile's guardian address, then reports
 * the outcome on the UI thread. On success it logs an analytics event and shows a confirmation
 * dialog. If the failure's error name matches the already-verified string, it hides the verify
 * section and shows the server's message instead. Any other failure shows a generic error toast.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.repository.UsersRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.dialog.EmailToVerifySentDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

internal class PetGuardianEmailClickListener(private val fragment: UserProfileFragment, private val profile: Profile) : View.OnClickListener {

    override fun onClick(view: View) {
        // Nothing happens when the profile has no guardian email.
        profile.petGuardianEmail?.let { fragment.doAsync {

            // The request runs off the main thread and its result is handled on the UI thread. A
            // null response gives the user no feedback at all.
            UsersRepository.verifyEmail(it)?.let { response -> uiThread {
                if (response.isSuccessful) {
                    fragment.fragmentManager?.let {
                        AnalyticsUtils.trackCustomEventSendVerifyEmail("profile")
                        EmailToVerifySentDialog().show(it, "email sent")
                    }
                } else {
                    fragment.context?.let { context ->
                        response.errorBody()?.let {
                            // The "error" field holds a JSON document encoded as a string
                            val error = try {
                                // Reading the body consumes it. Malformed JSON or a missing
                                // "error" field yields null, which leads to the generic toast.
                                val json = JSONObject(it.string())
                                JSONObject(json.getString("error"))
                            } catch (e: JSONException) {
                                null
                            }
                            if (error != null && error.getString("name") == context.getString(R.string.error_email_verified)) {
                                // An already-verified email hides the verify prompt and marks the
                                // cached profile verified without posting it to observers.
                                fragment.requireView().findViewById<LinearLayout>(R.id.verify_container).gone()
                                fragment.profileViewModel.profile.value?.isEmailVerified = true
                                Toast.makeText(fragment.activity, error.getString("message"), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(fragment.activity, R.string.send_email_error, Toast.LENGTH_LONG).show()
                            }
                        } ?: Toast.makeText(fragment.activity, R.string.send_email_error, Toast.LENGTH_LONG).show()
                    }
                }
            }}
        }}
    }
}
