/*
 * Passes a tap on an image file row to onFileMessageItemClick, along with the file message
 * captured when this listener was built.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.view.View
import com.sendbird.android.FileMessage

class MyImageFileMessageClickListener(private val listener: GroupChatAdapter.OnItemClickListener,
                                     private val message: FileMessage
) : View.OnClickListener {
    override fun onClick(view: View?) {
        listener.onFileMessageItemClick(message)
    }
}
