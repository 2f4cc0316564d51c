/*
 * Shows the app's modal dialogs through CustomDialogFragment.Builder, each under a fixed fragment
 * tag. They cover errors, posting restrictions, duplicate pet show posts, clearing search history,
 * category info and chat availability. Most functions show nothing when the context or fragment
 * manager is null. Callers pass lambdas that the dialog's buttons or cancel listener invoke, and
 * two dialogs start repository work from their positive button.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.repository.SearchRepository
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import org.jetbrains.anko.doAsync
import timber.log.Timber

object DialogUtils {
    /**
     * Each tag passed to show() names its dialog in the FragmentManager, so the dialog can be
     * looked up by that tag.
     */
    private const val TAG_CLEAR_SEARCH_HISTORY = "clear search history"
    private const val TAG_ERROR_DIALOG = "error dialog"
    private const val TAG_NOT_ALLOWED_DIALOG = "business cant post"
    private const val TAG_DUPLICATED_PETSHOW_POST = "duplicated petshow post"
    private const val TAG_CHAT_NOT_ENABLED = "zoochat not enabled"

    /**
     * Shows nothing when either argument is null.
     */
    fun showErrorDialog(context: Context?, fragmentManager: FragmentManager?, error: String) {
        if (context != null && fragmentManager != null) {
            CustomDialogFragment.Builder(context)
                .setTitle(R.string.sorry_pal)
                .setMessage(error)
                .create()
                .show(fragmentManager, TAG_ERROR_DIALOG)
        }
    }

    fun showBusinessNotAllowedToPostDialog(fragmentManager: FragmentManager, context: Context?) {
        context?.let {
            CustomDialogFragment.Builder(context)
                .setTitle(R.string.petshow)
                .setMessage(R.string.message_business_cant_post)
                .create()
                .show(fragmentManager, TAG_NOT_ALLOWED_DIALOG)
        }
    }

    fun showDuplicatePostToPetshowDialog(activity: AppCompatActivity, fragmentManager: FragmentManager?,
                                         postToFeed: () -> Unit, cancel: () -> Unit) {
        // Without a fragment manager nothing is shown and neither callback runs. Cancel is wired
        // both to the negative button and to the cancel listener, so the caller hears cancel on
        // any exit other than the positive button.
        fragmentManager?.let {
            CustomDialogFragment.Builder(activity)
                .setTitle(R.string.dialog_duplicate_post_to_petshow_title)
                .setMessage(R.string.dialog_duplicate_post_to_petshow_message)
                .setPositiveButton(R.string.dialog_duplicate_post_to_petshow_positive) { postToFeed() }
                .setNegativeButton(R.string.dialog_duplicate_post_to_petshow_negative) { cancel() }
                .setOnCancelListener { cancel() }
                .create()
                .show(fragmentManager, TAG_DUPLICATED_PETSHOW_POST)
        }
    }

    fun showClearSearchHistoryDialog(context: Context?, fragmentManager: FragmentManager?) {
        if (context != null && fragmentManager != null) {
            // This first event is recorded when the dialog is shown, before the user confirms; the
            // second is recorded only after clearing finishes.
            AnalyticsUtils.trackCustomEvent("clear_all_search_history")

            CustomDialogFragment.Builder(context)
                .setTitle(R.string.dialog_clear_search_history_title)
                .setMessage(R.string.dialog_clear_search_history_message)
                .setPositiveButton(R.string.dialog_clear_search_history_positive) {
                    // Clearing runs on a background thread through Anko doAsync, which keeps the
                    // repository calls off the UI thread; the three histories are cleared one
                    // after another.
                    context.doAsync {
                        SearchRepository.clearPetsHistory(context)
                        SearchRepository.clearPostsHistory(context)
                        SearchRepository.clearHashtagsHistory(context)
                        AnalyticsUtils.trackCustomEvent("all_search_history_cleared")
                    }
                }
                .setNegativeButton(R.string.dialog_clear_search_history_negative)
                .create()
                .show(fragmentManager, TAG_CLEAR_SEARCH_HISTORY)
        }
    }

    /**
     * The title and message are plain strings supplied by the caller, not resource IDs.
     */
    fun showCategoryInfoDialog(title: String, text: String, fragmentManager: FragmentManager, context: Context?) {
        context?.let {
            CustomDialogFragment.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .create()
                .show(fragmentManager, "Zoopermart Info")
        }
    }

    /**
     * Unlike the error dialogs, this takes a non-null context and fragment manager and always
     * shows.
     */
    fun showChatNotEnabledDialog(fragmentManager: FragmentManager, context: Context,
                                 onChatEnabled: () -> Unit, onCancel: () -> Unit, onError: () -> Unit) {
        CustomDialogFragment.Builder(context)
            .setTitle(R.string.chat_not_enabled)
            .setMessage(R.string.enable_chat_message)
            .setPositiveButton(R.string.enable_chat) {
                // The positive button sends the enable request. onChatEnabled runs only when the
                // response body reports chatEnabled as true, so a null body or a false value calls
                // neither onChatEnabled nor onError.
                MyUserRepository.updateIsChatEnabled(context, true,
                    success = {
                        val chatEnabled = it.body()?.chatEnabled ?: false
                        Timber.d(">>>> chatEnabled: $chatEnabled")
                        if (chatEnabled) {
                            onChatEnabled()
                        }
                    },
                    failure = {
                        onError()
                        Timber.d(">>>> failure enabling chat")
                    }
                )
            }
            .setNegativeButton(R.string.cancel) { onCancel() }
            .setOnCancelListener { onCancel() }
            .create()
            .show(fragmentManager, TAG_CHAT_NOT_ENABLED)
    }

    fun showUserHasChatDisabledDialog(fragmentManager: FragmentManager, context: Context) {
        // No buttons or callbacks are configured for this dialog.
        CustomDialogFragment.Builder(context)
            .setTitle(R.string.zoochat)
            .setMessage(R.string.user_has_chat_disabled)
            .create()
            .show(fragmentManager, TAG_NOT_ALLOWED_DIALOG)
    }
}
