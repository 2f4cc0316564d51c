/*
 * Receives the result of fetching a group channel and wires it into the owning GroupChatFragment.
 * On success it stores the channel, points the adapter at it and refreshes the header and member
 * views. The first time only, it builds a MessageCollection whose events go to the fragment's
 * collection handler, then fetches older messages and marks unread ones as read once that fetch
 * ends.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.handler.CompletionHandler
import timber.log.Timber

internal class ChannelGetHandler(private val fragment: GroupChatFragment) : GroupChannel.GroupChannelGetHandler {

    override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
        if (e != null) {    // Error!
            return
        }
        // Stored even when null, in which case the let block below skips every view refresh.
        fragment.mChannel = channel
        fragment.mChannel?.let {
            fragment.mChatAdapter?.setChannel(it)

            fragment.updateActionBarTitle()
            fragment.refreshSenderAvatar()
            fragment.refreshTypingStatus()

            fragment.checkMemberState()
        }


        // Guarding on an existing collection keeps a repeated result from building a second one
        // and fetching again.
        if (null == fragment.mMessageCollection) {
            fragment.mMessageCollection = MessageCollection(channel, fragment.mMessageFilter, java.lang.Long.MAX_VALUE)
            fragment.mMessageCollection?.setCollectionHandler(fragment.mMessageCollectionHandler)

            Timber.d(">>> mMessageCollection fetch PREVIOUS")
            fragment.mMessageCollection?.fetch(MessageCollection.Direction.PREVIOUS, object : CompletionHandler {
                override fun onCompleted(e: SendBirdException?) {
                    // The fragment may be detached before the fetch ends, leaving no activity to
                    // post to, so nothing is done.
                    if (null ==fragment. activity) {
                        return
                    }

                    fragment.activity?.runOnUiThread {
                        val channel = fragment.mChannel
                        if (null != channel && channel.unreadMessageCount > 0) {
                            fragment.mChatAdapter?.markAllMessagesAsRead()
                        }
                    }
                }
            })
        }
    }
}
