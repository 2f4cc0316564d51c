/*
 * Receives progress and completion events for one file-message upload and mirrors them into the
 * GroupChatFragment's adapter and message collection. Progress is shown only if the fragment has
 * stored the pending FileMessage in fileProgressHandlerMap, keyed by this handler. A failed send
 * moves the message from the collection into the adapter as failed, and a successful one is
 * appended to the collection.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.FileMessage
import com.sendbird.android.SendBirdException
import java.io.File

class FileMessageSendHandler(
        private val fileProgressHandlerMap: HashMap<Any, Any>,
        private val path: String,
        private val activity: FragmentActivity?,
        private val file: File,
        private val name: String,
        private val size: Int?,
        private val thumbnailSizes: ArrayList<Any>,
        private val fragment: GroupChatFragment,
        private val uri: Uri?
): BaseChannel.SendFileMessageWithProgressHandler {
    override fun onProgress(bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int) {
        // Update the FileMessage's progress percent.
        val message: FileMessage? = fileProgressHandlerMap.get(this) as FileMessage?
        if (message != null && totalBytesToSend > 0) {
            // Multiplying as Long keeps large files from overflowing Int: 30,000,000 sent of
            // 60,000,000 gives 3,000,000,000 before division, then 50.
            val percent = (totalBytesSent * 100L / totalBytesToSend).toInt()
            fragment.mChatAdapter?.setFileProgressPercent(message, percent)
        }
    }

    override fun onSent(fileMessage: FileMessage, e: SendBirdException?) {
        if (e != null) {
            // Error!
            // Remove failed file message
            if (fragment.mMessageCollection != null) {
                fragment.mMessageCollection?.deleteMessage(fileMessage as BaseMessage?)
            }
            // Re-adding the message at the adapter's front and marking it by request id keeps it
            // visible as failed after it leaves the collection.
            fragment.mChatAdapter?.addFirst(fileMessage)
            fragment.mChatAdapter?.markMessageFailed(fileMessage.getRequestId())
            return
        }

        if (fragment.mMessageCollection != null) {
            fragment.mMessageCollection?.appendMessage(fileMessage as BaseMessage?)
        }
    }
}
