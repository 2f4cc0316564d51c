/*
 * Turns the status of the chat's two pets into the state of the GroupChatFragment's message input.
 * When chatting is allowed, it sets up the send button, keeps it updated through a text watcher
 * and updates the channel metadata. Otherwise it finds which pet is the user's own and picks the
 * blocked reason from pet deletion or the feature switch.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.model.PetsStatus
import com.dradavia.zoopix.android.util.SendBirdUtil

internal class PetsStatusObserver<T>(private val fragment: GroupChatFragment) : Observer<PetsStatus> {

    override fun onChanged(status: PetsStatus?) {
        // A null status carries nothing to apply, so the input is left unchanged.
        if (status == null) {
            return
        }

        if (status.canChat) {
            fragment.mChannel?.let { channel ->
                fragment.mMessageSendButton?.let { messageSendButton ->
                    val isEmpty = fragment.mMessageEditText?.text?.isNotEmpty() != true
                    // && binds tighter than ||, so text alone makes the button clickable, and so
                    // does a share link that is set and not yet handled.
                    messageSendButton.isClickable = !isEmpty || fragment.zooChatViewModel?.linkToShare?.value != null && fragment.zooChatViewModel?.shareLinkHandled?.value == false
                }
                fragment.mMessageEditText?.let { messageInput ->
                    messageInput.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable) {
                            fragment.mMessageSendButton?.let { messageSendButton ->
                                val isEmpty = s.isEmpty()
                                messageSendButton.isClickable = !isEmpty || fragment.zooChatViewModel?.linkToShare?.value != null && fragment.zooChatViewModel?.shareLinkHandled?.value == false
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
                    })
                }
                fragment.setupBlockButton()

                SendBirdUtil.updateChannelMetadata(fragment.activity, channel)
            }
        } else {
            // Without a context, or with no pet of the user's in the channel, all four flags are
            // passed as false and the rest is skipped.
            val myPetId: Int? = fragment.context?.let { SendBirdUtil.getMyPetFromChannel(it, fragment.mChannel)?.petId }
            if (myPetId == null) {
                fragment.setMessageInputBlocked(false, false, false, false)
                return
            }
            // Whether I block the other side decides the block or unblock button and the input's reason.
            fragment.setupBlockButton()

            // petsStatus must hold at least two entries, because indexes 0 and 1 are read
            // directly.
            val isPet1 = status.petsStatus[0].petId == myPetId
            val isPet2 = status.petsStatus[1].petId == myPetId

            val isPet1Deleted = !status.petsStatus[0].petExists
            val isPet2Deleted = !status.petsStatus[1].petExists

            val chatIsDisabled = !status.zooChatFeatureEnabled

            // The first match wins. A deleted own pet sets the second flag and a deleted other pet
            // sets the third. Only when both pets exist does a disabled feature set the fourth.
            // Example: the user's pet is pet 2 and pet 1 is deleted, so !isPet1 && isPet1Deleted
            // holds and the third flag is set.
            if (isPet1 && isPet1Deleted) {
                fragment.setMessageInputBlocked(false, true, false, false)
            } else if (!isPet1 && isPet1Deleted) {
                fragment.setMessageInputBlocked(false, false, true, false)
            } else if (isPet2 && isPet2Deleted) {
                fragment.setMessageInputBlocked(false, true, false, false)
            } else if (!isPet2 && isPet2Deleted) {
                fragment.setMessageInputBlocked(false, false, true, false)
            } else if (chatIsDisabled) {
                fragment.setMessageInputBlocked(false, false, false, true)
            } else {
                fragment.setMessageInputBlocked(false, false, false, false)
            }
        }
    }
}
