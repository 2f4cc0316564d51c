/*
 * Runs inside Anko's async context to load whether the chat partner and the current user block
 * each other, then updates the fragment's block controls on the UI thread. The repository call
 * runs synchronously here. A null, unsuccessful or empty response leaves the screen unchanged.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context

import com.dradavia.zoopix.android.repository.ModerationRepository

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BlockStatusLoader(private val otherUserId: Int, private val fragment: GroupChatFragment, private val context: Context) : (AnkoAsyncContext<GroupChatFragment>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<GroupChatFragment>) {
        val blockStatusRes = ModerationRepository.getBlockStatus(context, otherUserId)
        if(blockStatusRes != null && blockStatusRes.isSuccessful) {
            val res = blockStatusRes.body()

            res?.let {
                val status = res.data
                if(status != null) {
                    p1.uiThread {
                        // Blocked by me gives the unblock button and setMessageInputBlocked(true).
                        // Otherwise the block button is shown, followed by
                        // setMessageInputBlocked(false) if the other side blocks me, or a fully
                        // enabled input if neither side blocks.
                        if(status.isBlockedByMe) {
                            fragment.showUnblockButton(context, otherUserId)
                            fragment.setMessageInputBlocked(true)
                        } else {
                            fragment.showBlockButton(context, otherUserId)
                            if(status.isBlockingMe) {
                                fragment.setMessageInputBlocked(false)
                            } else {
                                fragment.setMessageInputEnabled()
                            }
                        }
                    }
                }
            }
        }
    }
}
