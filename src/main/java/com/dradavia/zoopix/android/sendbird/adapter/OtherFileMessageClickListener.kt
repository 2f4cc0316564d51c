/*
 * Forwards a tap on a file message row to the click callback's onFileMessageItemClick, passing the
 * message captured at construction.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.view.View
import com.sendbird.android.FileMessage

class OtherFileMessageClickListener(private val listener: GroupChatAdapter.OnItemClickListener,
                                    private val message: FileMessage
) : View.OnClickListener {
    override fun onClick(view: View?) {
        listener.onFileMessageItemClick(message)
    }
}
