/*
 * Undoes the pending follow state after a failed follow, and passes on the error text only when it
 * is non-null.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

internal class PostViewHolderFollowError(private val click: FollowClickListener) : (String?) -> Unit {
    override operator fun invoke(s: String?) {
        click.post.followingStatus = null
        click.holder.setNotFollowing()
        s?.let {
            click.errorListener.invoke(it)
        }
    }
}
