/*
 * Asks the user to confirm unfollowing the poster's pet. On confirmation, the following status is
 * cleared on the post and the fragment's post right away, and MyPetsRepository.unFollowPet is
 * called off the main thread. Back on the UI thread, a success is logged, while a failure restores
 * the previous status and its matching view state.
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

/**
 * (Lambda) Handler of [MyPetsRepository.unFollowPet].
 */
class UnfollowClickHandler(private val currentPetId: Int,
                           private val runContext: Context,
                           private val post: Post,
                           private val observer: PostDetailObserver) : (View) -> Unit {
    override fun invoke(v: View) {
        // A detached fragment has no context, so no dialog is shown.
        observer.fragment.context?.let { context ->
            val dialog = CustomDialogFragment.Builder(context)
                    .setTitle(context.getString(R.string.confirm_unfollow, post.posterPetUsername))
                    .setPositiveButton(R.string.unfollow) {
                        // Saved before clearing so a failed request can put it back.
                        val previousFollowingStatus = post.followingStatus
                        post.followingStatus = null
                        observer.fragment.mPost?.followingStatus = null
                        observer.fragment.setNotFollowing()

                        // The network call runs in the background, and uiThread then touches views
                        // only on the main thread.
                        runContext.doAsync {
                            val response = try {
                                MyPetsRepository.unFollowPet(context, currentPetId, post.posterPetId)
                            } catch (e: Exception) {
                                // A thrown exception is treated like an unsuccessful response.
                                null
                            }
                            uiThread {
                                // Covers both a null response and a non-successful one.
                                if (response?.isSuccessful != true) {
                                    post.followingStatus = previousFollowingStatus
                                    observer.fragment.mPost?.followingStatus = previousFollowingStatus
                                    when (previousFollowingStatus) {
                                        "FOLLOW_ACCEPTED" -> {
                                            // For a previously accepted follow, the action button
                                            // is made invisible.
                                            observer.fragment.view
                                                    ?.findViewById<LinearLayout>(R.id.action_button)?.invisible()
                                        }
                                        "FOLLOW_PENDING" -> {
                                            observer.fragment.setFollowPending()
                                        }
                                        else -> {
                                            // Any other saved value, including null, falls back to
                                            // not following.
                                            observer.fragment.setNotFollowing()
                                        }
                                    }
                                } else {
                                    AnalyticsUtils.trackCustomEventToDoUnfollowFromPost(observer.fragment.contentName)
                                }
                            }
                        }
                    }
                    .setNegativeButton(R.string.cancel)
                    .create()
            // The dialog is only shown here, and the unfollow runs from its positive button.
            dialog.show(observer.fragment.fragmentManager, "dialog unfollow")
        }
    }
}
