/*
 * Builds the account-info settings screen on top of MainSettingsFragment. onViewCreated sets the
 * screen title, and initSettingsList appends SettingsOption rows to the inherited settingsList, so
 * the order of the add calls is the order of the rows. Labels and visibility come from the current
 * pet's isBusiness flag, the Facebook access token, and mainViewModel's feature flags and chat
 * state.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType
import com.dradavia.zoopix.android.util.UserUtils

class SettingsAccountInfoFragment : MainSettingsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.settings_title).text =
            getString(R.string.settings_settings_and_account_info)
    }

    override fun initSettingsList() {
        // These human-worded defaults stay unless a context exists and the current pet has
        // isBusiness == true. In that case they are replaced with owner-worded strings. A null pet
        // keeps the defaults.
        var humansNameTitle = getString(R.string.edit_humans_name)
        var humansEmailTitle = getString(R.string.edit_humans_email)

        context?.let { ctx ->
            val currentPet = UserUtils.getCurrentPet(ctx)

            if (currentPet?.isBusiness == true) {
                humansNameTitle = ctx.getString(R.string.edit_owners_name)
                humansEmailTitle = ctx.getString(R.string.edit_owners_email)
            }
        }

        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdEditHumanName,
                humansNameTitle,
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdEditHumanEmail,
                humansEmailTitle,
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )
        // The change-password row is flagged hidden while a current Facebook access token is
        // active, and shown otherwise.
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdChangePassword,
                getString(R.string.settings_list_profile_change_password),
                SettingsOptionType.SettingsOptionTypeDetails,
                isHidden = AccessToken.isCurrentAccessTokenActive()
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdPrivateAccount,
                getString(R.string.settings_list_profile_private_account),
                SettingsOptionType.SettingsOptionTypeSwitch
            )
        )
        // The chat switch is only offered when the "zoochat" feature flag is on
        val isChatFeatureEnabled =
            mainViewModel.featureFlags.value?.firstOrNull { it.feature == "zoochat" }?.isEnabled
                ?: false
        // isChatEnabled is nullable, and the row below needs both the flag and a non-null value.
        // For example, flag on and value false adds an unchecked switch, while flag on and value
        // null adds no chat row at all.
        val isChatEnabled = mainViewModel.isChatEnabled.value
        if (isChatFeatureEnabled && isChatEnabled != null) {
            settingsList.add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdChatEnabled,
                    getString(R.string.settings_list_profile_chat_enabled),
                    SettingsOptionType.SettingsOptionTypeSwitch,
                    isChecked = isChatEnabled
                )
            )
        }
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdNotifications,
                getString(R.string.settings_list_profile_notifications),
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdClearSearchHistory,
                getString(R.string.settings_list_account_clear_search_history),
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )

        // The delete-account row is always the last row. Its label depends on isBusiness: the pet
        // wording for non-business pets and the business wording otherwise. If getCurrentPet
        // returns null, no delete row is added. The context is cast to AppCompatActivity for this
        // lookup, unlike the earlier lookup, which used context directly.
        UserUtils.getCurrentPet(context as AppCompatActivity)?.let { pet ->
            if (!pet.isBusiness) {
                settingsList.add(
                    SettingsOption(
                        SettingsOptionId.SettingsOptionIdDeleteAccount,
                        getString(R.string.settings_list_account_delete_account_pet),
                        SettingsOptionType.SettingsOptionTypeDetails
                    )
                )
            } else {
                settingsList.add(
                    SettingsOption(
                        SettingsOptionId.SettingsOptionIdDeleteAccount,
                        getString(R.string.settings_list_account_delete_account_business),
                        SettingsOptionType.SettingsOptionTypeDetails
                    )
                )
            }
        }
    }

    /**
     * Returns a fixed content name for this screen, overriding the base class's value.
     */
    override fun getContentName() = "settings_account_info"
}
