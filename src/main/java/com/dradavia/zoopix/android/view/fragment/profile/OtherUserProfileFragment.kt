/*
 * Shows another user's profile and drives its chat button from three LiveData sources: the feature
 * flags and chat setting in mainViewModel, and the viewed profile in profileViewModel. Once the
 * view exists, observe() waits for the "zoochat" flag and only then watches the profile and the
 * local chat setting, switching the button between a normal and a grayed look. A tap goes to
 * handleBothUsersHaveChatEnabled when the local user has chat on, or to
 * handleMyUserHasChatDisabled, which can turn chat on and then retry. Opening a chat needs an open
 * SendBird connection, a follow that was accepted or a business profile, and the button is made
 * unclickable until onResume.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.sendbird.android.SendBird
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.sendbird.activity.GroupChannelActivity
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.PreferenceUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.view.fragment.dialog.CustomDialogFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel
import com.dradavia.zoopix.android.view.viewmodel.UserProfileViewModel
import org.jetbrains.anko.textColor
import timber.log.Timber

class OtherUserProfileFragment : UserProfileFragment() {

    companion object {
        /**
         * Fragment tag for the dialog shown when the viewed user is neither followed with an
         * accepted request nor a business.
         */
        private const val TAG_NOT_FOLLOWING_DIALOG = "not following"

        fun newInstance() = OtherUserProfileFragment()
    }

    /**
     * Original colors of the "start a chat" label, read in onViewCreated before any observer grays
     * it, so the enabled branch in the isChatEnabled observer can put them back; if the label is
     * missing this stays null and no colors are restored.
     */
    private var defaultChatTextColors: ColorStateList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentFragment?.let {
            // The view models come from the parent fragment, so this screen reads the same profile
            // as its parent; with no parent fragment neither line runs.
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
            userProfileViewModel = ViewModelProviders.of(it).get(UserProfileViewModel::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the button group for another user's profile and hides the one for the user's own
        // profile.
        requireView().findViewById<LinearLayout>(R.id.other_profile_buttons)?.visible()
        requireView().findViewById<LinearLayout>(R.id.own_profile_buttons)?.gone()
        defaultChatTextColors = requireView().findViewById<TextView>(R.id.txt_start_a_chat)?.textColors
        // Runs after the default colors are saved, because the observers may change the label
        // color right away.
        observe()
    }

    private fun observe() {
        mainViewModel.featureFlags.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
            // A flag list holding feature "zoochat" with isEnabled true gives true; a null list or
            // no matching entry gives false, and then no chat observers are registered.
            val isZooChatEnabled = it?.find { it?.feature == "zoochat" }?.isEnabled ?: false

            if (isZooChatEnabled) {
                profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer { otherProfile ->
                    otherProfile?.let {
                        if (otherProfile.isChatEnabled) { // Other user DOES have chat enabled
                            // Ids are compared as strings; a match means the profile is the user's
                            // own, so the button is hidden.
                            if(otherProfile.ownerId.toString() != PreferenceUtils.userId) {
                                // Others profile, show chat button and make it active
                                requireView().findViewById<LinearLayout>(R.id.chat_button)?.visible()
                                requireView().findViewById<LinearLayout>(R.id.chat_button)?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        Timber.d(">>> img_chat_with_user onclick. isClickable: ${view.isClickable}")
                                        val isMyUserChatEnabled = mainViewModel.isChatEnabled.value
                                        // If the local chat setting has no value yet, the tap does
                                        // nothing.
                                        isMyUserChatEnabled?.let {
                                            if (isMyUserChatEnabled) {
                                                handleBothUsersHaveChatEnabled(otherProfile)
                                            } else {
                                                handleMyUserHasChatDisabled(otherProfile)
                                            }
                                        }
                                    }
                                })
                            }
                            else { // Own profile, hide chat button
                                requireView().findViewById<LinearLayout>(R.id.chat_button)?.gone()
                            }
                        }
                        else { // Other user DOES NOT have chat enabled, show dialog

                            // With no context, the button is not set up for a user whose chat is
                            // off.
                            context?.let { context ->
                                requireView().findViewById<LinearLayout>(R.id.chat_button)?.visible()
                                // Initialize Dialog and OnClickListener
                                requireView().findViewById<LinearLayout>(R.id.chat_button)?.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        // With no fragment manager, neither the dialog nor the
                                        // analytics event happens.
                                        fragmentManager?.let {
                                            DialogUtils.showUserHasChatDisabledDialog(it, context)
                                            AnalyticsUtils.trackCustomEvent("tap_on_disabled_chat_icon_on_other_profile")
                                        }
                                    }
                                })

                                // Make button look as disabled. In case user doesn't notice and clicks anyway, dialog will pop-up to remind them.
                                requireView().findViewById<ImageView>(R.id.img_chat_with_user).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_addchat_disabled))
                                requireView().findViewById<TextView>(R.id.txt_start_a_chat).textColor = ContextCompat.getColor(context, R.color.graycaca)
                            }
                        }
                    }
                })

                // Register to know when mainViewModel.isChatEnabled changes
                mainViewModel.isChatEnabled.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer {
                    it?.let {
                        val isMyUserChatEnabled: Boolean = it
                        context?.let { context ->
                            if (isMyUserChatEnabled && profileViewModel.profile.value?.isChatEnabled != false) {
                                requireView().findViewById<ImageView>(R.id.img_chat_with_user).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_addchat))
                                defaultChatTextColors?.let { colors -> requireView().findViewById<TextView>(R.id.txt_start_a_chat).setTextColor(colors) }
                            } else {
                                requireView().findViewById<ImageView>(R.id.img_chat_with_user).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_addchat_disabled))
                                requireView().findViewById<TextView>(R.id.txt_start_a_chat).textColor = ContextCompat.getColor(context, R.color.graycaca)
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Clicks are turned back on here because handleBothUsersHaveChatEnabled disables the button
     * before it opens the chat screen, and this runs when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<LinearLayout>(R.id.chat_button)?.isClickable = true
    }

    private fun handleBothUsersHaveChatEnabled(otherProfile: Profile) {
        // A null isBusiness counts as not a business, so such a user needs the accepted follow.
        if (otherProfile.followingStatus == "FOLLOW_ACCEPTED" || otherProfile.isBusiness == true) {
            context?.let { context ->

                // User can open the chat
                AnalyticsUtils.trackCustomOpenChatEvent("profile", "open")
                // Prevent users from clicking several times while it's opening
                requireView().findViewById<LinearLayout>(R.id.chat_button)?.isClickable = false

                // Any state other than OPEN, including a connection that is still connecting,
                // leads to a new connect call, with a progress indicator and the button kept
                // unclickable.
                if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN) {
                    showProgress(true)

                    // Need to connect before opening channel
                    Timber.d(">>> OtherProfileFragment handleBothUsersHaveChatEnabled not connected. Connecting..")
                    SendBirdUtil.connectToSendBird(context) { isConnected ->
                        Timber.d(">>> OtherProfileFragment connectToSendBird response: isConnected: $isConnected")
                        // The callback can arrive after the fragment was detached or its view
                        // destroyed; returning here keeps requireView from throwing.
                        if (!isAdded || view == null) return@connectToSendBird
                        showProgress(false)
                        if (isConnected) {
                            openChat(otherProfile)
                        } else {
                            // Re-enable button in case it was disabled
                            requireView().findViewById<LinearLayout>(R.id.chat_button)?.isClickable = true
                        }
                    }
                } else { // already connected
                    openChat(otherProfile)
                }
            }
        } else { // not following, show dialog
            AnalyticsUtils.trackCustomOpenChatEvent("profile", "show need to be a follower")

            // Show a dialog saying can't open chat because not following.

            context?.let {
                // Built with the viewed username in the message and shown under
                // TAG_NOT_FOLLOWING_DIALOG.
                CustomDialogFragment.Builder(it)
                        .setTitle(R.string.zoochat)
                        .setMessage(it.getString(R.string.user_not_followed, otherProfile.username))
                        .create()
                        .show(fragmentManager, TAG_NOT_FOLLOWING_DIALOG)
            }
        }
    }

    /**
     * Asks the local user to turn on chat; it needs both a context and a fragment manager, and
     * does nothing without them.
     */
    private fun handleMyUserHasChatDisabled(otherProfile: Profile) {
        context?.let { context ->
            fragmentManager?.let { fragmentManager ->

                AnalyticsUtils.trackCustomOpenChatEvent("profile", "show chat disabled")

                // Prompt to enable ZOOCHAT
                AnalyticsUtils.trackCustomEnableChatEvent(context, "main profile", "alert opened")
                // On success, postValue updates both observers later on the main thread,
                // re-posting the same profile so the button look refreshes, while the retry runs
                // at once since it reads only the profile and not the chat setting.
                DialogUtils.showChatNotEnabledDialog(fragmentManager, context,
                        onChatEnabled = { // YES handler
                            AnalyticsUtils.trackCustomEnableChatEvent(context, "main profile", "successed")
                            mainViewModel.isChatEnabled.postValue(true)
                            profileViewModel.profile.postValue(otherProfile) // Trigger profileviewModel.profile observers to refresh
                            handleBothUsersHaveChatEnabled(otherProfile)
                        },
                        onCancel = { // NO handler
                            AnalyticsUtils.trackCustomEnableChatEvent(context, "main profile", "cancel")
                        },
                        onError = { // FAIL handler
                            AnalyticsUtils.trackCustomEnableChatEvent(context, "main profile", "failed")
                        })
            }
        }
    }

    /**
     * The chat screen gets the viewed profile's pet under the "OTHER_PET" extra.
     */
    private fun openChat(profile: Profile) {
        val intent = Intent(context, GroupChannelActivity::class.java)
        intent.putExtra("OTHER_PET", profile.getPet())
        startActivity(intent)
    }
}
