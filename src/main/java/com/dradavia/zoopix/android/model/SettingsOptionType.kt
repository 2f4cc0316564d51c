/*
 * Lists the kinds of row a SettingsOption can take, including a switch.
 */
package com.dradavia.zoopix.android.model

enum class SettingsOptionType {
    SettingsOptionTypeDetailsWithIcon,
    SettingsOptionTypeDetails,
    SettingsOptionTypeWebView,
    SettingsOptionTypeSwitch
}
