package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import timber.log.Timber

/**
 * Method to be called when a user wants to Accept a request for a Group Channel
 */
internal class ChannelAcceptLambda(val fragment: GroupChannelListFragment): (GroupChannel) -> Unit {
    /**
     * Accept the request, and let the user interact with the chat that the request is for
     * *
     * @param channel the Group Channel for which the request is being accepted
     */
    override fun invoke(channel: GroupChannel) {
        Timber.d(">>> ACCEPT INVITATION")
        // If the fragment is detached there is no context, and the acceptance is neither tracked
        // nor sent.
        this.fragment.context?.let {
            AnalyticsUtils.trackCustomChatRequestsEvent("chat list", "accept")
            // The access code is taken per channel. The callback opens the channel once the
            // acceptance succeeds.
            channel.acceptInvitation(SendBirdUtil.getAccessCode(it, channel), AcceptInvitationCallback(this, channel))
        }
    }

}
