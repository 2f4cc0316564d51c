package com.dradavia.zoopix.android.sendbird.fragment

import androidx.appcompat.app.AlertDialog
import com.sendbird.android.GroupChannel
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.SendBirdUtil

internal class ChatRequestOptionsLambda(private val fragment: GroupChannelListFragment) : (GroupChannel) -> Unit {
    override fun invoke(channel: GroupChannel) {
        // Shows nothing if the fragment is detached or no other pet can be found in the channel.
        fragment.context?.let { context ->
            SendBirdUtil.getOtherPetFromChannel(context, channel)?.let { otherUser ->
                val deleteOptions = arrayOf<CharSequence>(fragment.getString(R.string.profile_options_report_user), fragment.getString(R.string.profile_options_report_a_problem))
                val builder = AlertDialog.Builder(context)
                builder.setTitle(fragment.getString(R.string.chat_request_options))
                // Index i follows the order of deleteOptions: 0 reports the user, 1 reports a
                // problem. Keep the array and this when in step.
                builder.setItems(deleteOptions) { _, i ->
                    when (i) {
                        0 -> ModerationUtils.reportUser(otherUser.id, otherUser.petId, fragment.fragmentManager)
                        1 -> ModerationUtils.reportProblem(fragment.activity)
                    }
                }
                builder.create().show()
            }
        }
    }
}
