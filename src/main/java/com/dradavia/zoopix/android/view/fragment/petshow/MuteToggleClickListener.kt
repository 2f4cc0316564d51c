package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.UserUtils

/**
 * Listener attached on the floating mute icon that shows over video posts.
 * Clicking on it toggles "mute" or not for the [post].
 */
class MuteToggleClickListener (private val context: Context, private val post: Post, private val observer: PostDetailObserver) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Posts without audio ignore the tap; otherwise flip the saved setting, then apply and
        // show it.
        // Toggle mute only for posts that have audio
        if (post.audio) {
            UserUtils.toggleMuted(context)
            observer.fragment.setMuted(post)
            observer.fragment.showMute()
        }
    }
}
