/*
 * Accepts a pending invitation to a SendBird group channel when its view is clicked, and logs the
 * choice to analytics as a chat-request accept. A progress indicator stays on from the click until
 * the SDK's callback returns. On success the invitation panel is hidden, the chat list and input
 * box are shown, and the fragment then sets up its block button and reloads. On failure the SDK
 * error text is toasted when a context exists.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.SendBirdUtil

// Invitation Buttons
//accept
internal class AcceptInvitationClickListener(private val context: Context?, private val channel: GroupChannel, private val fragment: GroupChatFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.showProgress(true)
        AnalyticsUtils.trackCustomChatRequestsEvent("chat", "accept")
        channel.acceptInvitation(SendBirdUtil.getAccessCode(context!!, channel), object : GroupChannel.GroupChannelAcceptInvitationHandler {
            override fun onResult(e: SendBirdException?) {
                // Turned off before the branch, so neither success nor failure leaves the spinner
                // showing.
                fragment.showProgress(false)

                if (e == null) {
                    val chatRecycler =
                            fragment.requireView().findViewById<RecyclerView>(R.id.recycler_group_chat)
                    // The safe call skips this step if the layout has no such view.
                    chatRecycler?.visible()

                    val invitationPendingView =
                            fragment.requireView().findViewById<ConstraintLayout>(R.id.invitation_pending_view)
                    invitationPendingView?.gone()

                    fragment.requireView().findViewById<LinearLayout>(R.id.chat_chatbox_container).visible()
                    fragment.setupBlockButton()
                    fragment.refresh()
                } else if (context != null) {
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
