/*
 * One tap does two independent things. On a video post with audio, it flips the stored mute
 * setting and refreshes the mute state and its indicator. On a post with pet photo tags, it shows
 * or hides the tag overlay.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.UserUtils

class MuteAndTagsAction(
    private val context: Context,
    private val observer: PostDetailFragmentObserver<*>,
    private val post: Post
) : Function0<Unit> {
    override operator fun invoke() {
        if (post.videoUrl != null && post.audio) {
            UserUtils.toggleMuted(context)
            observer.fragment.setMuted(post)
            observer.fragment.showMute()
        }
        if (!post.petPhotoTags.isNullOrEmpty()) {
            // The safe calls skip a missing tag frame; any state other than VISIBLE, INVISIBLE
            // included, becomes VISIBLE.
            observer.fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.visibility =
                if (observer.fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.visibility == View.VISIBLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }
}
