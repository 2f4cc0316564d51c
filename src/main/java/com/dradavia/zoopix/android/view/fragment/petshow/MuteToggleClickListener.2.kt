package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.UserUtils

/**
 * Listener attached on the floating mute icon that shows over video posts.
 * Clicking on it toggles "mute" or not for the [post].
 */
class MuteToggleClickListener(private val activity: AppCompatActivity?, private val post: Post, private val observer: PostObserver) : View.OnClickListener {
    override fun onClick(view: View) {
        // Toggle mute only for posts that have audio
        if (post.audio) {
            // The stored setting is flipped first and the fragment is updated after it, once per
            // click; posts without audio change nothing.
            UserUtils.toggleMuted(activity as Context?)
            observer.fragment.setMuted(post)
            observer.fragment.showMute()
        }
    }
}
