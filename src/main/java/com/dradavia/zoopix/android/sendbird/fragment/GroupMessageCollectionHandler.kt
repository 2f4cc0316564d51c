/*
 * Applies message changes reported by a MessageCollection to the GroupChatFragment's chat adapter.
 * Each event is moved onto the UI thread and dispatched by action. Inserts also mark unread
 * messages as read and may scroll the list. Remove, update and clear map straight to adapter
 * calls.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import com.sendbird.android.BaseMessage
import com.sendbird.syncmanager.MessageCollection
import com.sendbird.syncmanager.MessageEventAction
import com.sendbird.syncmanager.handler.MessageCollectionHandler
import timber.log.Timber

class GroupMessageCollectionHandler(private val fragment: GroupChatFragment) : MessageCollectionHandler() {

    override fun onMessageEvent(
        collection: MessageCollection,     // The caller collection object.
        messages: List<BaseMessage>,
        action: MessageEventAction?     // insert, update, remove, clear
    ) {
        Timber.d(">>> SyncManager - onMessageEvent: size = ${messages.size} action = $action ")
        // Events can arrive after the fragment has lost its activity, and they are dropped then
        // because there is no UI thread to post to.
        if (null ==fragment. activity) {
            return
        }

        fragment.activity?.runOnUiThread(Runnable {
            when (action) {
                MessageEventAction.INSERT -> {
                    fragment.mChatAdapter?.insert(messages)

                    val unreadCount = fragment.mChannel?.unreadMessageCount ?: 0
                    if (unreadCount > 0) {
                        fragment.mChatAdapter?.markAllMessagesAsRead()
                    }

                    // Scrolls to position 0 only when it was already the first visible item, so a
                    // reader further along is not moved. Posting runs the scroll after the insert
                    // has been handed to the list.
                    if (null != fragment.mLayoutManager && fragment.mLayoutManager?.findFirstVisibleItemPosition() == 0) {
                        fragment.mRecyclerView?.post {
                            fragment.mRecyclerView?.scrollToPosition(0)
                        }
                    }
                }

                MessageEventAction.REMOVE -> fragment.mChatAdapter?.remove(messages)

                MessageEventAction.UPDATE -> fragment.mChatAdapter?.update(messages)

                MessageEventAction.CLEAR -> fragment.mChatAdapter?.clear()

                else -> Unit
            }
            return@Runnable
        })
    }
}
