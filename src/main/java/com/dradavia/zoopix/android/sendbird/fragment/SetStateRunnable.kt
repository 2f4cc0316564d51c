/*
 * Shows the soft keyboard for the message field, then scrolls the chat list to the stored position
 * 500 ms later.
 */
package com.dradavia.zoopix.android.sendbird.fragment

class SetStateRunnable(private val fragment: GroupChatFragment, private val position: Int): Runnable {
    override fun run() {
        fragment.mIMM?.showSoftInput(fragment.mMessageEditText, 0)

        fragment.mRecyclerView?.postDelayed(object : Runnable {
            override fun run() {
                fragment.mRecyclerView?.scrollToPosition(position)
            }
        }, 500)
    }
}
