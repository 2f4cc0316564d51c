package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.dradavia.zoopix.android.util.AnalyticsUtils
import timber.log.Timber

internal class DeclineInvitationLambda(val fragment: GroupChannelListFragment) : (GroupChannel) -> Unit {
    override fun invoke(channel: GroupChannel) {
        // Skips the debug log call entirely when no Timber tree is planted.
        if (Timber.treeCount() > 0)
            Timber.d(">>> REJECT INVITATION")
        AnalyticsUtils.trackCustomChatRequestsEvent("chat list", "deny")
        // RejectInvitationCallback reaches the fragment through this lambda and handles the decline result.
        channel.declineInvitation(RejectInvitationCallback(this))
    }
}
