/*
 * Background step of post deletion: deletes the post through MyPostsRepository by poster pet id
 * and post id, then on success schedules DeletePostUiLambda on the UI thread and logs analytics.
 */
package com.dradavia.zoopix.android.view.fragment

import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeletePostAsyncLambda(val parent: DeletePostLambda) : (AnkoAsyncContext<PostDetailFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<PostDetailFragment>) {
        MyPostsRepository.deletePost(parent.context, parent.post.posterPetId, parent.post.id).apply {
            // A failed response ends silently.
            if (isSuccessful) {
                asyncContext.uiThread(DeletePostUiLambda(this@DeletePostAsyncLambda))
                AnalyticsUtils.trackCustomEventPostDeleted("post_details")
            }
        }
    }
}
