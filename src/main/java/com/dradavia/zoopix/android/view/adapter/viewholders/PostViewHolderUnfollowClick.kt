/*
 * Asks for confirmation before unfollowing the post's poster. A click shows a dialog titled with
 * the poster's username. Its positive button hands off to PostViewHolderUnfollowDialogClick, and
 * its negative button does nothing. The post and holder stay unchanged until the positive button
 * is pressed.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom

internal class UnfollowClickListener(
        val holder: PostViewHolder,
        val post: Post,
        val currentPet: Pet?,
        val screenName: String) : (View) -> Unit {
    override operator fun invoke(v: View) {
        val context = holder.itemView.context
        // A null context makes the click do nothing.
        if (context != null) {
            val builder = AlertDialogBuilderCustom(context)
            builder.setTitle(context.getString(R.string.confirm_unfollow, post.posterPetUsername))
            builder.setPositiveButton(context.getString(R.string.unfollow), PostViewHolderUnfollowDialogClick(context, this))
            builder.setNegativeButton(context.getString(R.string.cancel), PostViewHolderDialogCancelClick)
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }
}
