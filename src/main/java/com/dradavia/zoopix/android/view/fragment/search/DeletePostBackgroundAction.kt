/*
 * Runs on the doAsync worker thread and deletes the runner's post through the repository. On
 * success it posts the list refresh to the UI thread and records a deletion event; a failed
 * response does nothing.
 */
package com.dradavia.zoopix.android.view.fragment.search

import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeletePostBackgroundAction(val runner: DeletePostRunner) :
        (AnkoAsyncContext<ExploreFilterFragment>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<ExploreFilterFragment>) {
        val response = MyPostsRepository.deletePost(runner.activity, runner.post.posterPetId, runner.post.id)
        if (response.isSuccessful) {
            receiver.uiThread(DeletePostUiAction(this))
            AnalyticsUtils.trackCustomEventPostDeleted("search_by_category")
        }
    }
}
