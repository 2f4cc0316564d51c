/*
 * Declines a pending group-channel invitation on click, logs a deny event to analytics and shows
 * progress until the SDK replies. Success leaves the chat by simulating a back press, and failure
 * toasts the SDK message when a context exists.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.view.View
import android.widget.Toast

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.dradavia.zoopix.android.util.AnalyticsUtils

//decline
class DeclineInvitationClickListener(private val context: Context?, private val channel: GroupChannel, private val fragment: GroupChatFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        fragment.showProgress(true)
        AnalyticsUtils.trackCustomChatRequestsEvent("chat", "deny")
        channel.declineInvitation(object : GroupChannel.GroupChannelDeclineInvitationHandler {
            override fun onResult(e: SendBirdException?) {
                // Hidden before branching, so both outcomes clear it.
                fragment.showProgress(false)

                if (e == null) {
                    fragment.activity?.onBackPressed()
                } else if (context != null) {
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
