/*
 * Success callback for an unblock: it restores the block button, then sets the message input by
 * looking up the other side of the channel. A member found in the channel is checked directly.
 * Otherwise the other pet's block status is fetched off the main thread and applied back on it.
 * Every path that has a context ends by hiding progress and showing the unblocked toast.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.Toast
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.network.api.response.BlockStatusResponse
import com.dradavia.zoopix.android.repository.ModerationRepository
import com.dradavia.zoopix.android.util.SendBirdUtil
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class UnblockSuccessCallback(private val parent: UnblockButtonClickListener): () -> Unit {
    override fun invoke() {
        // on unblock success
        val context = parent.context

        if (context != null) {
            // Runs before any lookup, so the button changes back even when the input state cannot
            // be determined.
            parent.fragment.showBlockButton(context, parent.otherUserId)

            val otherMember = SendBirdUtil.getOtherMemberFromChannel(context, parent.fragment.mChannel)

            if (otherMember != null) {
                // Other member is on SendBird
                parent.fragment.showProgress(false)
                Toast.makeText(context, R.string.user_unblocked, Toast.LENGTH_LONG).show()
                // When the other member is still blocking this user, the input goes through
                // setMessageInputBlocked with false instead of being fully enabled.
                if (otherMember.isBlockingMe) {
                    parent.fragment.setMessageInputBlocked(false)
                } else {
                    parent.fragment.setMessageInputEnabled()
                }
            } else {
                // check if other user's pet is on SendBird
                val otherPet = SendBirdUtil.getOtherPetFromChannel(context, parent.fragment.mChannel)

                // If neither member nor pet is found, only the progress is hidden and the toast shown.
                if (otherPet != null) {
                    // Other pet is on SendBird
                    parent.fragment.doAsync {
                        // Runs in the background; a null response, an unsuccessful status or a
                        // body of another type all leave data null.
                        val blockStatusResponse = ModerationRepository.getBlockStatus(context, otherPet.id)
                        val data = if (blockStatusResponse != null && blockStatusResponse.isSuccessful) {
                            (blockStatusResponse.body() as? BlockStatusResponse)?.data
                        } else null
                        uiThread {
                            parent.fragment.showProgress(false)
                            Toast.makeText(context, R.string.user_unblocked, Toast.LENGTH_LONG).show()
                            // When data is null, the input state is left unchanged, and only the
                            // progress and toast are updated.
                            if (data?.isBlockingMe == true) {
                                parent.fragment.setMessageInputBlocked(false)
                            } else if (data != null) {
                                parent.fragment.setMessageInputEnabled()
                            }
                        }
                    }
                } else {
                    parent.fragment.showProgress(false)
                    Toast.makeText(context, R.string.user_unblocked, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
