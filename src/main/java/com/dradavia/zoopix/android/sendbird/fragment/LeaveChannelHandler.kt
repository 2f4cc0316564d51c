/*
 * Callback for leaving a channel that only logs, and ignores any error passed in.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import timber.log.Timber

internal object LeaveChannelHandler : GroupChannel.GroupChannelLeaveHandler {

    override fun onResult(e: SendBirdException?) {
        Timber.d(">>> Leave empty channel")
    }
}
