/*
 * Dialog button listener that downloads a chat file message's attachment, using its URL and name,
 * when the positive button is pressed.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.sendbird.android.FileMessage
import com.dradavia.zoopix.android.sendbird.util.SendBirdFileUtils

class DownloadConfirmClickListener(
        private val activity: FragmentActivity,
        private val fragment: GroupChatFragment,
        private val message: FileMessage
): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Any other button index closes the dialog without starting a download.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            SendBirdFileUtils.downloadFile(activity, message.getUrl(), message.getName())
        }
    }
}
