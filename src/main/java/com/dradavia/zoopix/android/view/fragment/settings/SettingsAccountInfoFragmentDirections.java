/*
 * Supplies the navigation actions from the account info settings screen to change password,
 * notifications and delete account. Each is a new argument-free ActionOnlyNavDirections holding a
 * fixed action id, created fresh on every call. The private constructor prevents instances.
 */
package com.dradavia.zoopix.android.view.fragment.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dradavia.zoopix.android.R;

public class SettingsAccountInfoFragmentDirections {
    private SettingsAccountInfoFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsChangePassword() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_change_password);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsNotifications() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_notifications);
    }

    @NonNull
    public static NavDirections actionSettingsToSettingsDeleteAccount() {
        return new ActionOnlyNavDirections(R.id.action_settings_to_settings_delete_account);
    }
}
