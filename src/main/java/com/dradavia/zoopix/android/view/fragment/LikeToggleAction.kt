/*
 * Toggles the like on a post optimistically. It flips post.liked and licksCount and redraws the
 * lick data at once, then sends the like or unlike request off the main thread. Back on the main
 * thread, a failed response undoes the flip and redraws, while a successful one records an
 * analytics event.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LikeToggleAction(
    private val context: Context,
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : Function0<Unit> {
    override operator fun invoke() {
        // The current liked flag picks the request: an unliked post gets liked, and a liked one
        // gets unliked.
        if (!post.liked) {
            // For example, liked false with licksCount 5 becomes true and 6 before the request is
            // sent; a failed response restores false and 5.
            post.liked = true
            post.licksCount++
            observer.fragment.updateLickData(post)
            observer.fragment.doAsync {
                val response = PostsRepository.like(
                    context,
                    post.posterPetOwnerId,
                    post.posterPetId,
                    post.id
                )
                uiThread {
                    // Only a failed response is reverted. The count is not re-read from the server
                    // here, so the number shown comes only from these local increments and
                    // decrements.
                    if (!response.isSuccessful) {
                        post.liked = false
                        post.licksCount--
                        observer.fragment.updateLickData(post)
                    } else {
                        AnalyticsUtils.trackCustomEventToDoLick(
                            post.posterPetOwnerId,
                            post.posterPetId,
                            post.id
                        )
                    }
                }
            }
        } else {
            post.liked = false
            post.licksCount--
            observer.fragment.updateLickData(post)
            observer.fragment.doAsync {
                val response = PostsRepository.unlike(
                    context,
                    post.posterPetOwnerId,
                    post.posterPetId,
                    post.id
                )
                uiThread {
                    if (!response.isSuccessful) {
                        post.liked = true
                        post.licksCount++
                        observer.fragment.updateLickData(post)
                    } else {
                        AnalyticsUtils.trackCustomEventToDoUnlick(
                            post.posterPetOwnerId,
                            post.posterPetId,
                            post.id,
                            null,
                            false
                        )
                    }
                }
            }
        }
    }
}
