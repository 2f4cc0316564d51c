/*
 * Supplies the seven navigation actions from the manage friends and followers settings screen,
 * covering friend management, follow requests, following and inviting contacts, pets to follow and
 * blocked users, among others. Each factory wraps a fixed action id in a new
 * ActionOnlyNavDirections that carries no arguments, so the target screens receive an empty
 * argument bundle. The class only holds these static factories, and its private constructor
 * prevents instances.
 */
package com.dradavia.zoopix.android.view.fragment.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class SettingsManageFriendsAndFollowersFragmentDirections {
    private SettingsManageFriendsAndFollowersFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsManageFriends() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_manage_friends);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsFollowRequests() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_follow_requests);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsFollowFacebookFriends() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_follow_facebook_friends);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsFollowContacts() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_follow_contacts);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsInviteContacts() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_invite_contacts);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsPetsToFollow() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_pets_to_follow);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsBlockedUsers() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_blocked_users);
    }
}
