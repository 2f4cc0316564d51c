package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.view.View
import com.dradavia.zoopix.android.util.ModerationUtils

/**
 * Unblocks the other user of the chat after confirmation; the callbacks read context, fragment
 * and otherUserId from here.
 */
class UnblockButtonClickListener(
        val context: Context?,
        val fragment: GroupChatFragment,
        val otherUserId: Int
): View.OnClickListener {
    override fun onClick(v: View?) {
        ModerationUtils.unblockUser(
                context,
                otherUserId,
                UnblockSuccessCallback(this),
                UnblockFailureCallback(this),
                UnblockStartCallback(this)
        )
    }
}
