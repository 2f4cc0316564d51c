/*
 * Serves as a shared decline-invitation callback that ignores its result, including any SendBird
 * error.
 */
package com.dradavia.zoopix.android.view.activity

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

object DeclineInvitationHandler : GroupChannel.GroupChannelDeclineInvitationHandler {
    override fun onResult(e: SendBirdException?) {

    }
}
