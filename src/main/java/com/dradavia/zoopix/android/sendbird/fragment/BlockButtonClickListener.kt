/*
 * Handles a tap on the chat's block button by logging an analytics event and then handing the
 * block to ModerationUtils with two callbacks that drive the GroupChatFragment's UI. The start
 * callback shows progress. The success callback hides it, confirms with a toast and switches the
 * screen into its blocked state.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.view.View
import android.widget.Toast
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.hideKeyboard
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ModerationUtils

class BlockButtonClickListener(
        private val fragment: GroupChatFragment,
        private val otherUserId: Int,
        private val context: Context?
): View.OnClickListener {
    override fun onClick(v: View?) {
        val params = HashMap<String, String>()
        // Recorded as soon as the button is tapped, before the block starts or succeeds.
        params.put("action", "alert opened")
        AnalyticsUtils.trackCustomEvent("block user in chat", params)

        // The first lambda is the success callback and the second the start callback; both do
        // nothing when the listener was built with a null context.
        ModerationUtils.blockUser(
                otherUserId,
                context,
                {
                    // on block success
                    if (context != null) {
                        fragment.showProgress(false)

                        fragment.activity?.let { it.hideKeyboard() }
                        Toast.makeText(context, R.string.user_blocked, Toast.LENGTH_LONG).show()
                        fragment.showUnblockButton(context, otherUserId)
                        fragment.setMessageInputBlocked(true)
                    }
                },
                {
                    // onBlockStart
                    if (context != null) {
                        fragment.showProgress(true)
                    }
                }
        )
    }
}
