/*
 * Gathers the app's moderation actions: feedback and email shortcuts, opening a reason-selection
 * dialog to report a user or a post, and confirmed flows for blocking and unblocking users. The
 * report actions put the reported id, the pet id and a report type into a Bundle and show
 * SelectReasonDialog under a tag for that type. Blocking and unblocking first show a confirmation
 * dialog. Only its positive button starts the repository call on a background thread with doAsync,
 * and the result comes back through uiThread as caller callbacks or a toast. Every
 * Boolean-returning method returns true, even when a null argument made it do nothing.
 */
package com.dradavia.zoopix.android.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.emailZooPix
import com.dradavia.zoopix.android.extension.sendFeedback
import com.dradavia.zoopix.android.repository.ModerationRepository
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.fragment.dialog.SelectReasonDialog

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import timber.log.Timber

object ModerationUtils {

    /**
     * The analytics event is recorded before the null check, so it is logged even when activity is
     * null and no feedback screen opens.
     */
    fun reportProblem(activity: Activity?): Boolean {
        AnalyticsUtils.trackCustomEvent("report_a_problem")
        activity?.let { it.sendFeedback(it.getString(R.string.report)) }

        return true
    }

    /**
     * This works like reportProblem: the event is tracked first, and the email action runs only
     * for a non-null activity.
     */
    fun emailZooPix(activity: Activity?): Boolean {
        AnalyticsUtils.trackCustomEvent("email_zoopix")
        activity?.let { it.emailZooPix(it.getString(R.string.email_zoopix)) }

        return true
    }

    /**
     * The user id and pet id reach SelectReasonDialog as fragment arguments. With a null
     * fragmentManager the dialog is built but never shown, and true is still returned.
     */
    fun reportUser(
            userId: Int,
            reportedPetId: Int,
            fragmentManager: FragmentManager?
    ): Boolean {
        val bundle = Bundle()
        val fragment = SelectReasonDialog()
        bundle.putInt(SelectReasonDialog.ARG_REPORTED_ID, userId)
        bundle.putInt(SelectReasonDialog.ARG_REPORTED_PET_ID, reportedPetId)
        bundle.putString(SelectReasonDialog.ARG_REPORT_TYPE, SelectReasonDialog.REPORT_TYPE_USER)
        // The arguments are attached before show so that the dialog has them when it is created.
        fragment.arguments = bundle
        fragmentManager?.let {
            fragment.show(it, SelectReasonDialog.TAG_REPORT_USER)
        }
        return true

    }

    /**
     * This only acts when context is an AppCompatActivity. For any other Context, or null, nothing
     * is shown and no callback fires. Both result callbacks run on the UI thread.
     */
    fun unblockUser(
            context: Context?,
            ownerId: Int,
            onUnblockSuccess: () -> Unit,
            onUnblockError: () -> Unit,
            onShowProgress: (() -> Unit)? = null
    ) {
        (context as? AppCompatActivity)?.let {
            val alert = AlertDialogBuilderCustom(it)
            alert.setTitle(it.getString(R.string.title_confirm_unblock_user))
            alert.setPositiveButton(it.getString(R.string.unblock))
            { _: DialogInterface, _: Int ->
                onShowProgress?.invoke()
                // The repository call runs off the main thread. Here it is the activity captured
                // by the outer let, because the button lambda's parameters are unnamed.
                doAsync {
                    val response = ModerationRepository.unblockUser(it, ownerId)
                    // If the response is null, onUnblockError runs so the caller can clear any
                    // progress shown by onShowProgress.
                    if (response == null) {
                        uiThread {
                            onUnblockError()
                        }
                    } else {
                        context?.let {
                            // Any unsuccessful non-null response ends in onUnblockError, the same
                            // as a null response, so the caller has a single failure path to
                            // handle.
                            if (response.isSuccessful()) {
                                uiThread {
                                    onUnblockSuccess()
                                }
                            } else {
                                uiThread {
                                    onUnblockError()
                                }
                            }

                        }
                    }
                }
            }
            // Cancel has an empty handler, so declining neither calls onShowProgress nor fires any
            // callback.
            alert.setNegativeButton(context.getString(R.string.cancel))
            { _: DialogInterface, _: Int ->
            }

            val dialog = alert.create()
            dialog.show()
        }
    }

    /**
     * A null userId or a context that is not an AppCompatActivity skips the whole flow. The method
     * still returns true, because it does not wait for the user's answer or the network result.
     */
    fun blockUser(
            userId: Int?,
            context: Context?,
            onBlockSuccess: () -> Unit,
            onShowProgress: (() -> Unit)? = null
    ): Boolean {
        userId?.let { blockedId ->
            (context as? AppCompatActivity)?.let {
                val alert = AlertDialogBuilderCustom(it)
                alert.setTitle(it.getString(R.string.title_confirm_block_user))
                alert.setMessage(it.getString(R.string.message_confirm_block_user))
                // This is tracked when the confirmation dialog is built, so it counts prompts
                // rather than confirmed blocks. user_blocked marks an actual success.
                AnalyticsUtils.trackCustomEvent("block_user")
                alert.setPositiveButton(it.getString(R.string.block))
                { _: DialogInterface, _: Int ->
                    onShowProgress?.invoke()
                    doAsync {
                        val response = ModerationRepository
                                .blockUser(it, blockedId)

                        // If the response is null or has no error body, an error toast is shown.
                        context?.let {
                            // The comparison with true sends a null response into the failure
                            // branch along with unsuccessful ones.
                            if (response?.isSuccessful() == true) {
                                AnalyticsUtils.trackCustomEvent("user_blocked")
                                uiThread {
                                    onBlockSuccess()
                                }
                            } else {
                                // The error body is expected to be a JSON object whose "error"
                                // value is itself JSON text containing a "name". For example,
                                // {"error":"{\"name\":\"X\"}"} gives nested X. Invalid JSON or a
                                // missing key throws and falls into the catch.
                                response?.errorBody()?.also { responseBody ->
                                    try {
                                        // The body is read once here. The finally block closes it
                                        // whether parsing succeeds or throws.
                                        val json = JSONObject(responseBody.string())
                                        val error = json.getString("error")
                                        val nested = JSONObject(error).getString("name")
                                        // The user is already blocked, so treat it as a success
                                        if (nested == "SequelizeUniqueConstraintError") {
                                            uiThread {
                                                onBlockSuccess()
                                            }
                                        } else {
                                            context?.let {
                                                uiThread {
                                                    // The toast must be shown from the main thread, so
                                                    // it is posted through uiThread instead of being
                                                    // shown from the background block.
                                                    Toast.makeText(context,
                                                            R.string.user_blocked_error,
                                                            Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                            val exception =
                                                    Exception("BlockUserError")
                                            // Logging happens only when a Timber tree is planted.
                                            // The exception carries a fixed label, and the
                                            // server's error string goes into the message.
                                            if (Timber.treeCount() > 0) {
                                                Timber.e(exception,
                                                        "Error blocking user: " + error)
                                            }
                                        }
                                    } catch (exception: Exception) {
                                        // This matches the known-error branch, except that the log
                                        // message carries the parse exception's text instead of
                                        // the server error.
                                        context?.let {
                                            uiThread {
                                                Toast.makeText(context,
                                                        R.string.user_blocked_error,
                                                        Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        val exceptionReport =
                                                Exception("BlockUserError")
                                        if (Timber.treeCount() > 0) {
                                            Timber.e(exceptionReport,
                                                    "Error blocking user: " +
                                                            exception.localizedMessage)
                                        }
                                    } finally {
                                        responseBody.close()
                                    }
                                } ?: uiThread {
                                    Toast.makeText(context,
                                            R.string.user_blocked_error,
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }

                // Cancel dismisses the dialog without tracking anything or calling onShowProgress.
                alert.setNegativeButton(context.getString(R.string.cancel))
                { _: DialogInterface, _: Int ->
                }

                val dialog = alert.create()
                dialog.show()
            }
        }

        // True is returned once the dialog is shown or skipped, before the user confirms or the
        // block request completes.
        return true
    }

    /**
     * This mirrors reportUser, except that the id is a post id and the dialog uses
     * REPORT_TYPE_POST and TAG_REPORT_POST.
     */
    fun reportPost(
            postId: Int,
            reportedPetId: Int,
            fragmentManager: FragmentManager?
    ): Boolean {
        val bundle = Bundle()
        val fragment = SelectReasonDialog()
        bundle.putInt(SelectReasonDialog.ARG_REPORTED_ID, postId)
        bundle.putInt(SelectReasonDialog.ARG_REPORTED_PET_ID, reportedPetId)
        bundle.putString(SelectReasonDialog.ARG_REPORT_TYPE, SelectReasonDialog.REPORT_TYPE_POST)
        fragment.arguments = bundle
        fragmentManager?.let {
            fragment.show(it, SelectReasonDialog.TAG_REPORT_POST)
        }
        return true
    }
}
