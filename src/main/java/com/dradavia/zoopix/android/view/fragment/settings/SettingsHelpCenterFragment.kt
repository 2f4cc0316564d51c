/*
 * Help-center settings screen built on MainSettingsFragment. It reuses the parent's settings list
 * screen, replaces the title with the help center text and fills the list with three support
 * entries.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType

class SettingsHelpCenterFragment : MainSettingsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is set after the parent's onViewCreated, so it overrides any title the parent
        // writes there.
        requireView().findViewById<TextView>(R.id.settings_title).text =
            getString(R.string.help_center)
    }

    /**
     * Appends, in this order, an FAQ entry opened as a web view, then detail entries for reporting
     * a problem and for emailing. It adds to settingsList without clearing it.
     */
    override fun initSettingsList() {
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdHelp,
                getString(R.string.faq), SettingsOptionType.SettingsOptionTypeWebView
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdReportAProblem,
                getString(R.string.settings_list_support_report_problem),
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdEmailZooPix,
                getString(R.string.email_zoopix),
                SettingsOptionType.SettingsOptionTypeDetails
            )
        )
    }

    /**
     * Overrides the content name so this screen reports "settings_help" rather than any value
     * inherited from MainSettingsFragment.
     */
    override fun getContentName(): String = "settings_help"
}
