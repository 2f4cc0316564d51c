/*
 * Shows the legal section of settings on top of MainSettingsFragment. It retitles the shared
 * header and fills the inherited settingsList with two web-view entries: license, then terms and
 * privacy.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType

class SettingsLegalFragment : MainSettingsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated so the view exists and this title replaces whatever text
        // the layout supplied.
        requireView().findViewById<TextView>(R.id.settings_title).text =
            getString(R.string.settings_legal)
    }

    /**
     * Each entry pairs an option id, a localized label and the web-view option type; entries are
     * added in the order listed.
     */
    override fun initSettingsList() {
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdLicense,
                getString(R.string.settings_list_support_license),
                SettingsOptionType.SettingsOptionTypeWebView
            )
        )
        settingsList.add(
            SettingsOption(
                SettingsOptionId.SettingsOptionIdTermsAndPrivacy,
                getString(R.string.settings_list_support_terms_and_privacy),
                SettingsOptionType.SettingsOptionTypeWebView
            )
        )
    }

    override fun getContentName(): String = "settings_legal"

}
