/*
 * Declining needs no follow-up here, so the result, including any error, is discarded.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

internal object DeclineInvitationHandler : GroupChannel.GroupChannelDeclineInvitationHandler {

    override fun onResult(e: SendBirdException?) = Unit
}
