/*
 * A settings screen that lists friend- and follower-management options for the current pet. It
 * reuses the list and layout from MainSettingsFragment: this subclass only replaces the title and
 * supplies the rows through initSettingsList. Every row is of the details type, and no rows are
 * added when there is no current pet.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType
import com.dradavia.zoopix.android.util.UserUtils

class SettingsManageFriendsAndFollowersFragment : MainSettingsFragment() {

    /**
     * Returns the fixed content name for this screen in place of the parent's value.
     */
    override fun getContentName(): String = "settings_manage_friends"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // super.onViewCreated runs first so that the inherited layout is in place before its title
        // text is replaced.
        requireView().findViewById<TextView>(R.id.settings_title).text = getString(R.string.settings_manage_friends_and_followers)
    }

    override fun initSettingsList() {
        // This cast requires the hosting context to be an AppCompatActivity, or a
        // ClassCastException is thrown.
        val pet = UserUtils.getCurrentPet(context as AppCompatActivity)
        // If there is no current pet, nothing is added and the list keeps whatever it already
        // held.
        if (pet != null) {
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdManageFriends, getString(R.string.settings_list_friends_manage_friends), SettingsOptionType.SettingsOptionTypeDetails))

            // Only the follow-requests row passes a fourth argument, the pet's isPetPrivate flag,
            // so that row alone depends on the pet's privacy setting.
            settingsList.add(
                    SettingsOption(SettingsOptionId.SettingsOptionIdFollowRequests, getString(R.string.settings_list_friends_follow_requests), SettingsOptionType.SettingsOptionTypeDetails, pet.isPetPrivate)
            )

            // The rows appear in the order they are added here. The blocked-users row reuses a
            // string from the profile settings list.
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdFollowFacebookFriends, getString(R.string.settings_list_friends_follow_facebook_friends), SettingsOptionType.SettingsOptionTypeDetails))
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdInviteFacebookFriends, getString(R.string.settings_list_friends_invite_facebook_friends), SettingsOptionType.SettingsOptionTypeDetails))
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdFollowContacts, getString(R.string.settings_list_friends_follow_contacts), SettingsOptionType.SettingsOptionTypeDetails))
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdInviteContacts, getString(R.string.settings_list_friends_invite_contacts), SettingsOptionType.SettingsOptionTypeDetails))
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdPetsToFollow, getString(R.string.settings_list_friends_pets_to_follow), SettingsOptionType.SettingsOptionTypeDetails))
            settingsList.add(SettingsOption(SettingsOptionId.SettingsOptionIdBlockedUsers, getString(R.string.settings_list_profile_blocked_users), SettingsOptionType.SettingsOptionTypeDetails))
        }
    }
}
