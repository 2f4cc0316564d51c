/*
 * Finishes sending a user message queued by a MyTask in the chat fragment. On error it shows the
 * failure. A deep-link share then logs an analytics error and removes the pending message from the
 * collection, while an ordinary message is marked failed in the adapter by its request id. On
 * success a share is logged and flagged as handled in the view model, the adapter marks the
 * message sent, the share preview is hidden and the title is refreshed.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import androidx.cardview.widget.CardView

import com.sendbird.android.BaseChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.util.AnalyticsUtils

class MyTaskSendHandler(
        val task: GroupChatFragment.MyTask
) : BaseChannel.SendUserMessageHandler {
    override fun onSent(message: UserMessage?, e: SendBirdException?) {
        if (e != null) {    // Error.
            task.fragment.showErrorSendingMessage(task.fragment.context, e)

            if(task.isDeepLink()) {
                AnalyticsUtils.trackCustomEvent("share_on_zoochat_error", hashMapOf("error" to e.message.toString()))
                task.fragment.mMessageCollection?.deleteMessage(message)
            } else {
                task.fragment.mChatAdapter?.markMessageFailed(message!!.requestId)
            }
            return
        }

        if(task.isDeepLink()) {
            AnalyticsUtils.trackCustomEvent("shared_on_zoochat")
            task.fragment.zooChatViewModel?.shareLinkHandled?.postValue(true)
        }

        task.fragment.mChatAdapter?.markMessageSent(message!!)
        // In the collection too, as a sent file is, so a delete finds it there.
        task.fragment.mMessageCollection?.appendMessage(message)
        task.fragment.requireView().findViewById<CardView>(R.id.share_preview)?.gone()
        task.fragment.updateActionBarTitle()
    }
}
