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
            asyncContext.uiThread(UnfollowUiLambda(
                    MyPetsRepository.unFollowPet(context, parent.parent.currentPetId, parent.parent.post.posterPetId),
                    this,
                    asyncContext))
        }
    }
}
