package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

/**
 * A callback for Channels rejection that does nothing
 */
internal object NoOpDeclineHandler: GroupChannel.GroupChannelDeclineInvitationHandler {
    /**
     * No operation function
     * @param e SendBirdException thrown during the rejection process
     */
    override fun onResult(e: SendBirdException?) {

    }

}
