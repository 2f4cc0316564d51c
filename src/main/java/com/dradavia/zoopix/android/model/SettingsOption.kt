package com.dradavia.zoopix.android.model

/**
 * enabled and isChecked are mutable and count toward data class equality.
 */
data class SettingsOption(
        val settingId : SettingsOptionId,
        val title : String,
        val type : SettingsOptionType,
        var enabled : Boolean = true,
        var isChecked : Boolean = false,
        var iconResId: Int = 0,
        var isHidden: Boolean = false,)
