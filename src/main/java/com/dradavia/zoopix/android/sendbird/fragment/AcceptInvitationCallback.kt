package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import timber.log.Timber

/**
 * Callback for the action of accepting an invitation to a Group Channel
 * @param channel the group channel for which the invitation is being accepted
 * @param lambda the method of accepting invitations
 */
internal class AcceptInvitationCallback(private val lambda: ChannelAcceptLambda, private val channel: GroupChannel): GroupChannel.GroupChannelAcceptInvitationHandler {
    /**
     * If an error occurs, just print it. Else, open the channel
     *
     * @param e a SendBird exception (not thrown)
     */
    override fun onResult(e: SendBirdException?) {
        // On failure the channel is not opened, and nothing beyond the log reports it.
        if (e != null) {    // Error.
            Timber.e(e,">>> ACCEPT INVITATION ERROR: ${e.message}")
            return
        }
        // The channel is entered only after the acceptance has succeeded.
        lambda.fragment.enterGroupChannel(channel)
    }

}
