/*
 * Runs on the background thread started by DeletePostAction and calls the repository's deletePost
 * with the post's poster pet id and post id. On success it queues DeletePostUiUpdate on the UI
 * thread and logs an analytics event.
 */
package com.dradavia.zoopix.android.view.fragment

import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Background post delete task.
 */
internal class DeletePostBackgroundTask (
    internal val action: DeletePostAction
) : (AnkoAsyncContext<FeedFollowingFragment>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<FeedFollowingFragment>) {
        val response = MyPostsRepository.deletePost(
            context = action.context,
            petId = action.post.posterPetId,
            postId = action.post.id
        )
        // A failed response does nothing: there is no UI refresh, no event and no error shown.
        if (response.isSuccessful) {
            receiver.uiThread(DeletePostUiUpdate(this))
            AnalyticsUtils.trackCustomEvent("feed")
        }
    }

}
