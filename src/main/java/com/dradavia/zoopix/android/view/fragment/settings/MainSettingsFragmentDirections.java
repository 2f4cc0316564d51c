/*
 * Supplies the six navigation actions from the main settings screen to its sub-screens, each an
 * ActionOnlyNavDirections built from a fixed action id. None carries arguments, so navigating with
 * any of them passes an empty argument bundle to the destination. A new object is returned on
 * every call. The private constructor leaves the static factories as the only use.
 */
package com.dradavia.zoopix.android.view.fragment.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class MainSettingsFragmentDirections {
    private MainSettingsFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsZoopixPromise() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_zoopix_promise);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingManageFriendsAndFollowers() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_setting_manage_friends_and_followers);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsYourProfile() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_your_profile);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsAccountInfo() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_account_info);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsHelpCenter() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_help_center);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsLegal() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_legal);
    }
}
