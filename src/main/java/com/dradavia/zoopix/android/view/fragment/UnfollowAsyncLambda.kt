package com.dradavia.zoopix.android.view.fragment

import com.dradavia.zoopix.android.repository.MyPetsRepository
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UnfollowAsyncLambda(val parent: UnfollowAction, val previousFollowingStatus: String?) : (AnkoAsyncContext<PostDetailFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<PostDetailFragment>) {
        // Without a current pet id no request is sent, so the optimistic state stays.
        parent.parent.currentPetId?.let { currentPetId ->
            val context = parent.parent.context
            // The request runs here. Only its response is handled on the UI thread.
            // A request that throws, e.g. with no network, is handled as a failed response.
            val response = try {
                MyPetsRepository.unFollowPet(context, parent.parent.currentPetId, parent.parent.post.posterPetId)
            } catch (e: Exception) {
                null
            }
            asyncContext.uiThread(UnfollowUiLambda(response, this, asyncContext))
        }
    }
}
