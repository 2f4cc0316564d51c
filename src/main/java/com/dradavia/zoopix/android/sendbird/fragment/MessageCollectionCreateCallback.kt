/*
 * Receives the SyncManager message collection created for the fragment's channel and wires it in.
 * It caps the page size, attaches the fragment's collection handler and adopts the collection's
 * channel. Adapter, title, avatar, typing and member-state refreshes run on the UI thread, then
 * older messages are fetched and marked read if any are unread. A creation error, an existing
 * collection or a detached activity stops the work before any fetch.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.handler.CompletionHandler
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler

import timber.log.Timber

class MessageCollectionCreateCallback(private val fragment: GroupChatFragment) :
        MessageCollectionCreateHandler {
    override fun onResult(collection: MessageCollection?, e: SendBirdException?) {
        if (e != null) {
            return
        }

        // Only the first collection is kept; any later result returns early, so a second fetch is
        // never started.
        if (fragment.mMessageCollection == null) {
            collection!!.limit = fragment.MESSAGES_FETCH_LIMIT
            fragment.mMessageCollection = collection

            fragment.mMessageCollection?.setCollectionHandler(fragment.mMessageCollectionHandler)

            fragment.mChannel = fragment.mMessageCollection?.channel

            fragment.activity ?: return

            fragment.activity?.runOnUiThread {
                fragment.mChannel?.let {
                    fragment.mChatAdapter?.setChannel(it)
                    fragment.updateActionBarTitle()

                    fragment.refreshSenderAvatar()
                    fragment.refreshTypingStatus()
                    fragment.checkMemberState()
                }
            }
        } else {
            return
        }

        if(Timber.treeCount() > 0) Timber.d(">>> mMessageCollection fetch PREVIOUS")

        fragment.mMessageCollection?.fetch(MessageCollection.Direction.PREVIOUS, CompletionHandler {
            fragment.activity ?: return@CompletionHandler

            fragment.activity?.runOnUiThread {
                // Elvis binds tighter than >, so a null channel counts as 0 unread and nothing is
                // marked, while 3 unread marks all.
                if (fragment.mChannel?.unreadMessageCount ?: 0 > 0) {
                    fragment.mChatAdapter?.markAllMessagesAsRead()
                }
            }
        })
    }
}
