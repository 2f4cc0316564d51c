/*
 * Sends a tap on a text message row to onUserMessageItemClick, with the user message captured when
 * this listener was built.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.view.View
import com.sendbird.android.UserMessage

class MyUserMessageClickListener(private val clickListener: GroupChatAdapter.OnItemClickListener,
                                 private val message: UserMessage
) : View.OnClickListener {
    override fun onClick(view: View?) {
        clickListener.onUserMessageItemClick(message)
    }
}
