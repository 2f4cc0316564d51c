package com.dradavia.zoopix.android.sendbird.fragment

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.sendbird.android.GroupChannel
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.sendbird.model.SendBirdPet
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment

internal class ChannelOptionsClickListener(private val otherUser: SendBirdPet,
                                           private val activity: FragmentActivity,
                                           private val fragment: GroupChannelListFragment,
                                           private val channel: GroupChannel,
                                           private val options: Array<String>,
                                           private val pushCurrentlyEnabled: Boolean,
                                           private val position: Int) : DialogInterface.OnClickListener {
    /**
     * Index i follows the order of the options list: 0 clear history, 1 mute toggle, 2 report
     * user, 3 report problem.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        when (i) {
            0 -> {
                val eventMap = HashMap<String, String>()
                eventMap["action"] = "alert opened"
                AnalyticsUtils.trackCustomEvent("clear chat", eventMap)

                // History is cleared only on the positive button. Opening, confirming and
                // cancelling are each tracked as "clear chat" with a different action value.
                CustomDialogFragment.Builder(activity)
                        .setTitle(fragment.getString(R.string.clear_chat_confirmation_dialog, otherUser.username))
                        .setMessage(R.string.clear_chat_history_message)
                        .setPositiveButton(R.string.ok) {
                            val eventMap = HashMap<String, String>()
                            // This action string is sent to analytics as written. Changing it
                            // would split reports for the same event.
                            eventMap["action"] = "successed"
                            AnalyticsUtils.trackCustomEvent("clear chat", eventMap)
                            fragment.clearChannelHistoryForCurrentUser(channel)
                        }
                        .setNegativeButton(R.string.cancel) {
                            val eventMap = HashMap<String, String>()
                            eventMap["action"] = "cancel"
                            AnalyticsUtils.trackCustomEvent("clear chat", eventMap)
                        }
                        .create()
                        .show(fragment.fragmentManager, "clear history dialog")
            }

            1 -> {
                // The event names what this tap does: push currently enabled means the tap mutes.
                if (pushCurrentlyEnabled) {
                    AnalyticsUtils.trackCustomEvent("mute chat")
                } else {
                    AnalyticsUtils.trackCustomEvent("unmute chat")
                }
                // Passes the inverted state so each tap toggles push. position identifies the list
                // row the change belongs to.
                fragment.setChannelPushPreferences(channel, !pushCurrentlyEnabled, position)
            }

            2 -> ModerationUtils.reportUser(otherUser.id, otherUser.petId, fragment.fragmentManager)
            3 -> ModerationUtils.reportProblem(activity)
        }
    }
}
