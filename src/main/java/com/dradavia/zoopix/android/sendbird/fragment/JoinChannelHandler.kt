/*
 * Handles the result of joining a group channel. An error logs a debug line and leaves the screen
 * by a back press, while success builds the fragment's message collection for its channel URL and
 * reveals the chat box.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.LinearLayout

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.visible

import timber.log.Timber

class JoinChannelHandler(private val channel: GroupChannel, val fragment: GroupChatFragment) :
        GroupChannel.GroupChannelJoinHandler {

    override fun onResult(e: SendBirdException?) {
        if (e != null) {    // Error.
            // Logs only when a Timber tree is planted.
            if (Timber.treeCount() > 0) Timber.d(">>> Error joining the channel")
            fragment.activity?.onBackPressed()
            return
        }
        fragment.createMessageCollection(fragment.mChannelUrl)
        fragment.requireView().findViewById<LinearLayout>(R.id.chat_box)?.visible()

    }
}
