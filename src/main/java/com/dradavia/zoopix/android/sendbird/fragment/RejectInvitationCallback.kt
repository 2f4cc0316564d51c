package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import timber.log.Timber

/**
 * Callback for the action of rejecting an invitation to a Group Channel
 * @param listener the listener for which the request is being rejected
 */
internal class RejectInvitationCallback(private val listener: DeclineInvitationLambda):
    GroupChannel.GroupChannelDeclineInvitationHandler {
    /**
     * If an error occurs, just print it. Else, remove the channel from the list
     *
     * @param e a SendBird exception (not thrown)
     */
    override fun onResult(e: SendBirdException?) {
        // On error the list is left unchanged.
        if(e != null) {
            Timber.e(e, ">>> REJECT INVITATION ERROR")
            return
        }
        // The adapter's first channel is removed, not a specific one, so the rejected request must
        // be the first entry.
        this.listener.fragment.mChannelListAdapter?.removeFirstChannel()
        // The next request is then fetched to take its place.
        this.listener.fragment.fetchNextRequest()
    }
}
