/*
 * Worker-thread step of deleting a post: it calls the repository with the post id and, only if the
 * response is successful, hands off to the UI step and logs the deletion.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeletePostBackgroundAction (val outer: DeletePostCallback) : (AnkoAsyncContext<PetShowHistoryPostDetailFragment>) -> Unit {
        override fun invoke(asyncContext: AnkoAsyncContext<PetShowHistoryPostDetailFragment>) {
            // A failed delete ends here with no further action.
            if (PetShowRepository.deletePost(outer.context, outer.post.id).isSuccessful) {
                asyncContext.uiThread(DeletePostUiAction(this))

                AnalyticsUtils.trackCustomEventPostDeleted("petshow_history_post_details")
            }
        }
    }
