/*
 * Handles an unlike tap optimistically: the post is marked unliked and its count lowered on screen
 * at once, then the unlike request runs in the background. A failed response restores the flag and
 * count and redraws, while a successful one records an analytics event.
 */
package com.dradavia.zoopix.android.view.fragment

import android.view.View

import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class UnlickClickListener(private val fragment: PostDetailFragment, private val post: Post) : (View) -> Unit {

    override fun invoke(it: View) {
        post.liked = false
        post.licksCount--
        fragment.updateLickData(post)

        fragment.doAsync {
            // With no attached activity no request is sent, and the fallback below restores the
            // post's flag and count without calling updateLickData.
            fragment.activity?.let {
                val response = PostsRepository.unlike(it, post.posterPetOwnerId, post.posterPetId, post.id)

                uiThread {
                    // if fail revert on UI
                    if (!response.isSuccessful) {
                        post.liked = true
                        post.licksCount++
                        fragment.updateLickData(post)
                    } else {
                        AnalyticsUtils.trackCustomEventToDoUnlick(
                                post.posterPetOwnerId, post.posterPetId, post.id)
                    }
                }
            } ?: uiThread {
                // no request was sent, so undo the local changes
                post.liked = true
                post.licksCount++
            }
        }

    }

}
