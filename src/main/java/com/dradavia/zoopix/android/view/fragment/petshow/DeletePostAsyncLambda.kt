/*
 * Background step of deleting a post, run through Anko's doAsync: it calls the repository
 * synchronously and, only on a successful response, hands off to the UI thread and logs the
 * deletion.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import com.dradavia.zoopix.android.repository.PetShowRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class DeletePostAsyncLambda(val parent: DeletePostLambda) :
    Function1<AnkoAsyncContext<PetShowPostDetailFragment>, Unit> {
    override fun invoke(context: AnkoAsyncContext<PetShowPostDetailFragment>) {
        val response =
            PetShowRepository.deletePost(parent.context, parent.post.id)
        if (response.isSuccessful) {
            context.uiThread(DeletePostDoneLambda(this))

            AnalyticsUtils.trackCustomEventPostDeleted("petshow_post_details")
        }
    }

}
