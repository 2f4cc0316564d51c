package com.dradavia.zoopix.android.view.fragment.petshow

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.UserUtils

class MuteToggleClickListener (private val context: Context, private val post: Post, private val observer: PostDetailObserver) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Posts without audio ignore the tap; otherwise flip the saved setting, then apply and
        // show it.
        if (post.audio) {
            UserUtils.toggleMuted(context)
            observer.fragment.setMuted(post)
            observer.fragment.showMute()
        }
    }
}
