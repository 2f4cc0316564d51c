/*
 * Runs on the UI thread after the unfollow request. A missing or unsuccessful response puts the
 * saved following status back on the post and redraws the holder to match. A successful response
 * only logs analytics.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.widget.LinearLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Response

internal class PostViewHolderUnfollowUiAction(private val response: Response<*>?, private val async: PostViewHolderUnfollowAsync, private val context: AnkoAsyncContext<PostViewHolder>) : (PostViewHolder) -> Unit {
    override operator fun invoke(holder: PostViewHolder) {
        // The `!= true` check treats a null response, which comes from a request that threw, the
        // same as an HTTP failure.
        if (response?.isSuccessful != true) {
            // Failure case: restore post following status
            async.dialog.click.post.followingStatus = async.previousFollowingStatus
            // An accepted follow only hides the action button. A pending status and any other
            // status use the holder's own setters.
            when (async.previousFollowingStatus) {
                "FOLLOW_ACCEPTED" ->
                    async.dialog.click.holder.itemView.findViewById<LinearLayout>(
                            R.id.action_button)?.invisible()

                "FOLLOW_PENDING" -> async.dialog.click.holder.setFollowPending()
                else -> async.dialog.click.holder.setNotFollowing()
            }
        } else AnalyticsUtils.trackCustomEventToDoUnfollowFromPost(
                screenName = async.dialog.click.screenName)
    }
}
