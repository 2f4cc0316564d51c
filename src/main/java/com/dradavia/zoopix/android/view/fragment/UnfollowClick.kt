/*
 * Click handler that asks for confirmation before unfollowing: it builds a CustomDialogFragment
 * titled with the poster's username, wires its positive button to UnfollowAction and shows it
 * through the fragment's manager.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment

internal class UnfollowClick(val context: Context,
                             val currentPetId: Int?,
                             val parent: PostDetailFragmentObserver<*>,
                             val post: Post
) : (View) -> Unit {
    override fun invoke(p1: View) {

        CustomDialogFragment.Builder(context).apply {
            // this@UnfollowClick selects the class's context, because inside apply the receiver is
            // the builder.
            setTitle(this@UnfollowClick.context.getString(R.string.confirm_unfollow, post.posterPetUsername))

            setPositiveButton(R.string.unfollow, UnfollowAction(this@UnfollowClick))
            setNegativeButton(R.string.cancel)
        }.create().show(parent.fragment.fragmentManager, "dialog unfollow")
    }

}
