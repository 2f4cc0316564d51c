package com.dradavia.zoopix.android.sendbird.fragment

import android.os.Handler
import android.os.Looper
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.User
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.NotificationsUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import timber.log.Timber

/**
 * Handler for Channel events
 * @param fragment the Group Channel List Fragment for which this Handler was set
 */
class ResumeChannelHandler(val fragment: GroupChannelListFragment): SendBird.ChannelHandler() {
    /**
     * Receive a message for the Channel and, if it was sent by another user and
     * push notifications are not turned off for the Channel, send a notification
     *
     * @param baseChannel the channel to which the message was sent
     * @param baseMessage the message that was received
     */
    override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
        // Without a context the message is ignored entirely, including the unread flag.
        this@ResumeChannelHandler.fragment.context?.let {
            // Only user and file messages sent by someone else are handled
            val fromOtherUser = when (baseMessage) {
                is UserMessage -> baseMessage.sender.userId != PreferenceUtils.userId
                is FileMessage -> baseMessage.sender.userId != PreferenceUtils.userId
                else -> false
            }
            // Other message types, and messages sent by the current user, stop here.
            if (!fromOtherUser) return

            Timber.d(">>>>>>>>> message received")

            // The unread flag is set even when the channel's push option is OFF. In that case only
            // the notification is skipped.
            PreferenceUtils.hasUnreadMessages = true
            if (baseChannel is GroupChannel && baseChannel.myPushTriggerOption != GroupChannel.PushTriggerOption.OFF) {
                // The name in the notification comes from the other pet in the channel.
                val other_pet = SendBirdUtil.getOtherPetFromChannel(it, baseChannel)

                val message = when {
                    baseMessage is UserMessage -> baseMessage.message
                    baseMessage is FileMessage -> this@ResumeChannelHandler.fragment.getString(R.string.new_file_message, baseMessage.name)
                    else -> this@ResumeChannelHandler.fragment.getString(R.string.new_message)
                }
                NotificationsUtil.sendMessageNotification(
                    it,
                    message,
                    other_pet?.username, (baseChannel).url
                )
            }
        }
    }

    /**
     * Receive an invite from the user for the Channel, and set a small delay before checking if
     * the invite is appropriate to notify a user
     *
     * @param channel the channel to which the invitation was sent for
     * @param inviter the user that sent the invitation
     * @param invitees the list of users that should receive the invitation
     */
    override fun onUserReceivedInvitation(channel: GroupChannel, inviter: User, invitees: List<User>) {
        // The check runs on the main thread, because InvitationReceivedRunnable touches the
        // fragment's views.
        val handler = Handler(Looper.getMainLooper())
        // The check runs 300 ms later. The runnable re-reads the member state at that time rather
        // than trusting it now.
        handler.postDelayed(InvitationReceivedRunnable(this, channel), 300L)
    }

    /**
     * Receive a typing indicator event, and force a refresh to that Channel to display it
     * or hide it, depending on the event type
     * @param channel the Group Channel for which the event was received
     */
    override fun onTypingStatusUpdated(channel: GroupChannel?) {
        channel?.let {
            // Only this one channel is handed to the adapter, so its row can show or hide the
            // typing indicator.
            this.fragment.mChannelListAdapter?.updateChannels(listOf(it))
        }
    }

    /**
     * Receive a read receipt event, and do nothing
     * @param channel the Group Channel for which the event was received
     */
    override fun onReadReceiptUpdated(channel: GroupChannel?) {

    }
}
