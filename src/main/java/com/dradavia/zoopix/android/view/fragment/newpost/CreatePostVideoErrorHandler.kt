/*
 * Handles a failed video post. It reports the error message to analytics and, while the fragment
 * is attached, shows the server's message or a generic failure text as a long toast on the UI
 * thread. In every case it then marks the posting state as Error.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.showToast
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.viewmodel.PublishViewModel
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CreatePostVideoErrorHandler(
    private val context: Context,
    private val videoFile: Uri,
    private val thumbBitmap: Bitmap,
    private val outer: CreatePostWorker,
    private val receiver: AnkoAsyncContext<PublishFragment>,
    private val additionalInfoUrl: String?
) : ((ErrorResponse) -> Unit) {

    override fun invoke(error: ErrorResponse) {
        AnalyticsUtils.trackCustomPostErrorEvent(error.error?.message)

        outer.fragment.context?.let {
            var message = error.error?.message

            // Both null and empty messages are replaced here, so the !! on the toast call cannot
            // throw.
            if (message.isNullOrEmpty()) {
                message = context.getString(R.string.message_failed_to_publish)
            }

            // The upload's error can come on a background thread, and a toast needs the main one.
            receiver.uiThread { _ -> it.showToast(message!!, Toast.LENGTH_LONG) }
        }

        // This runs even when the fragment has no context, and postValue allows it from a
        // background thread.
        outer.fragment.viewModel.posting.postValue(PublishViewModel.PostingState.Error)
    }
}
