/*
 * Hands a long press on an image file row, with its captured message and position, to
 * onUserMessageItemLongClick, and returns true to consume the press.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.view.View
import com.sendbird.android.FileMessage

class MyImageFileMessageLongClickListener(private val longClickListener: GroupChatAdapter.OnItemLongClickListener,
                                          private val message: FileMessage,
                                          private val position: Int
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        longClickListener.onUserMessageItemLongClick(message, position)
        return true
    }
}
