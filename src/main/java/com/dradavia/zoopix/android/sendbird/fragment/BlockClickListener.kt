/*
 * Blocks the other pet's user through ModerationUtils and then declines the channel invitation. It
 * closes the chat screen on success or toasts the SDK error on failure. blockUser gets two
 * callbacks: the second turns the fragment's progress indicator on, and the first sends the
 * decline and turns the indicator off once the SDK answers.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.view.View
import android.widget.Toast

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.dradavia.zoopix.android.sendbird.model.SendBirdPet
import com.dradavia.zoopix.android.util.ModerationUtils

class BlockClickListener(private val otherPet: SendBirdPet, private val context: Context?, private val channel: GroupChannel, private val fragment: GroupChatFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        ModerationUtils.blockUser(otherPet.id, context, {
            channel.declineInvitation(object : GroupChannel.GroupChannelDeclineInvitationHandler {
                override fun onResult(e: SendBirdException?) {
                    fragment.showProgress(false)

                    if (e == null) {
                        fragment.activity?.onBackPressed()
                    } else if (context != null) {
                        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            })
        },{
            fragment.showProgress(true)
        })
    }
}
