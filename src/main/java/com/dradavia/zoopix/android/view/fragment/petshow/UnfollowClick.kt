/*
 * Handles an unfollow tap by first showing a confirmation dialog titled with the poster's
 * username; cancelling does nothing. On confirm, it clears the following status on both the
 * clicked post and the fragment's mPost and shows the not-following state at once. It then calls
 * MyPetsRepository.unFollowPet in the background through Anko's doAsync. Back on the UI thread, a
 * failed call restores the earlier status and its button state, while a successful one records an
 * analytics event.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class UnfollowClick(private val currentPetId:Int, private val runContext:Context, private val  post:Post, private val  fragment: PetShowHistoryPostDetailFragment):(View)->Unit {
    override fun invoke(p1: View) {
        fragment.context?.let { context ->
            CustomDialogFragment.Builder(context)
                .setTitle(
                    context.getString(
                        R.string.confirm_unfollow,
                        post.posterPetUsername
                    )
                )
                .setPositiveButton(R.string.unfollow) {
                    // The status is saved before it is cleared so that a failed request can put
                    // back exactly the state that was shown.
                    val previousFollowingStatus = post.followingStatus
                    post.followingStatus = null
                    fragment.mPost?.followingStatus = null
                    fragment.setNotFollowing()
                    runContext.doAsync {
                        val response = try {
                            MyPetsRepository.unFollowPet(
                                context,
                                currentPetId,
                                post.posterPetId
                            )
                        } catch (e: Exception) {
                            // A thrown exception becomes null, so it takes the same restore path
                            // as an unsuccessful response.
                            null
                        }
                        // This block updates views, so it runs on the main thread rather than the
                        // background one.
                        uiThread {
                            // A null response or an isSuccessful value of false both restore the
                            // state; only a true success is tracked.
                            if (response?.isSuccessful != true) {
                                // Restore the state that was shown before the failed unfollow
                                post.followingStatus = previousFollowingStatus
                                fragment.mPost?.followingStatus = previousFollowingStatus
                                // For FOLLOW_ACCEPTED the action button is hidden rather than
                                // relabelled; any other value, including null, shows the
                                // not-following state.
                                when (previousFollowingStatus) {
                                    "FOLLOW_PENDING" -> fragment.setFollowPending()
                                    "FOLLOW_ACCEPTED" -> fragment.view?.findViewById<LinearLayout>(
                                        R.id.action_button
                                    )?.invisible()
                                    else -> fragment.setNotFollowing()
                                }
                            } else {
                                AnalyticsUtils.trackCustomEventToDoUnfollowFromPost(
                                    fragment.contentName
                                )
                            }
                        }
                    }
                }
                .setNegativeButton(R.string.cancel)
                .create().show(fragment.fragmentManager, "dialog unfollow")
        }
    }
}
