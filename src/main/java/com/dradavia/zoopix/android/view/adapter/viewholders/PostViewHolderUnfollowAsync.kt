package com.dradavia.zoopix.android.view.adapter.viewholders

import com.dradavia.zoopix.android.repository.MyPetsRepository
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PostViewHolderUnfollowAsync(val dialog: PostViewHolderUnfollowDialogClick, val previousFollowingStatus: String?) : (AnkoAsyncContext<PostViewHolder>) -> Unit {
    override operator fun invoke(context: AnkoAsyncContext<PostViewHolder>) {
        // Without a current pet nothing is sent and no UI callback runs, so the optimistic
        // unfollowed state stays.
        val petId = dialog.click.currentPet?.id ?: return
        // This is a blocking call on the doAsync background thread. One that throws, e.g. with no
        // network, is handled as a failed response.
        val response = try {
            MyPetsRepository.unFollowPet(dialog.context, petId, dialog.click.post.posterPetId)
        } catch (e: Exception) {
            null
        }
        context.uiThread(PostViewHolderUnfollowUiAction(response, this, context))
    }
}
