/*
 * Runs on the main thread after ResumeChannelHandler posts it with a 300 ms delay following an
 * invitation. When it runs, it checks that the current user is still invited and that the inviting
 * member can be found. It then either notifies and lists the request, or silently declines the
 * invitation if the inviter is blocked. It updates flags in PreferenceUtils and the fragment's
 * views and adapter, so the fragment must still have its view.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import android.widget.LinearLayout
import com.sendbird.android.GroupChannel
import com.sendbird.android.Member
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.NotificationsUtil
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import timber.log.Timber

/**
 * Runnable executed after a short delay when an Invitation is received
 * @param handler the Channel Handler for which the event was received
 * @param channel the Group Channel for which the event was received
 */
internal class InvitationReceivedRunnable(private val handler: ResumeChannelHandler, private val channel: GroupChannel): Runnable {
    /**
     * Notify about the received invitation and add it to the pending invitations list,
     * or decline it if the inviting member is blocked
     */
    override fun run() {
        channel.apply {
            // The state is read when the runnable runs, not when the invitation arrived, so a
            // change during the delay skips all work.
            if (myMemberState == Member.MemberState.INVITED) {
                // If the fragment has no context, the invitation is neither listed nor declined.
                handler.fragment.context?.let { context ->
                    val otherMember = SendBirdUtil.getOtherMemberFromChannel(context, this)

                    otherMember?.let {
                        if(!otherMember.isBlockedByMe) {
                            Timber.d(">>> User received invitation")
                            val my_pet = SendBirdUtil.getOtherPetFromChannel(context, this)
                            val other_pet = SendBirdUtil.getMyPetFromChannel(context, this)

                            NotificationsUtil.sendMessageNotification(
                                    context,
                                    handler.fragment.getString(
                                        R.string.someone_wants_to_send_message, my_pet?.username, other_pet?.username
                                    ),
                                    my_pet?.username, this.url
                            )

                            // This is checked before addRequest below, so the flag is set only
                            // when a request was already listed, making this at least the second
                            // one.
                            if (handler.fragment.mChannelListAdapter?.hasRequest() == true) {
                                PreferenceUtils.hasManyRequests = true
                            }

                            PreferenceUtils.hasMessages = true

                            // Show the list and search box and hide the empty-list placeholder,
                            // since there is now at least one entry.
                            handler.fragment.requireView().findViewById<RecyclerView>(R.id.recycler_group_channel_list)?.visible()
                            handler.fragment.requireView().findViewById<LinearLayout>(R.id.linear_empty_chat_list)?.gone()
                            handler.fragment.requireView().findViewById<SearchView>(R.id.search_text_view)?.visible()

                            // A null lastQuery becomes "", which every name contains. Otherwise
                            // this is a case-sensitive substring match: a query of "Bo" adds "Bob"
                            // but not "bob".
                            if (this.name.contains(handler.fragment.lastQuery ?: "")) {
                                handler.fragment.mChannelListAdapter?.addRequest(this)
                            }

                        } else {
                            // A blocked inviter gets no notification and no list entry, and the
                            // decline result is ignored.
                            declineInvitation(NoOpDeclineHandler)
                        }
                    }
                }
            }
        }
    }
}
