/*
 * Shows a list of notification settings, one row per setting, each with a switch. Each row is
 * filled from its setting's name and enabled flag. When the user flips a switch, the row logs an
 * analytics event and passes the setting's type and new state to the callback given to the
 * adapter. The adapter never writes the new state back into its own list, so any change to the
 * data is up to that callback's owner.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.fragment.settings.SettingsNotificationsFragment

import java.util.ArrayList

import org.jetbrains.anko.textColor

class NotificationsSettingsListAdapter(
        @set:JvmName("changeNotificationsSettings") var notificationsSettings: ArrayList<SettingsNotificationsFragment.NotificationSetting>,
        private val onSettingSwitched: (SettingsNotificationsFragment.NotificationsSettingsEnum, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return NotificationsSettingsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings, parent, false))
    }

    override fun getItemCount(): Int {
        return notificationsSettings.size
    }

    // The screens call this setter by name.
    fun setNotificationsSettings(notificationsSettings: ArrayList<SettingsNotificationsFragment.NotificationSetting>) {
        // Only the list reference is swapped, with no notify call, so rows already on screen are
        // redrawn only after the adapter is told of a change.
        this.notificationsSettings = notificationsSettings
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position indexes the list directly, so it relies on getItemCount reading the same
        // list.
        val setting = notificationsSettings[position]
        (holder as? NotificationsSettingsViewHolder)?.bind(setting,onSettingSwitched)
    }

    class NotificationsSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val settingsTitleTextView: TextView = itemView.findViewById(R.id.txt_setting_name)

        fun bind(settingOption: SettingsNotificationsFragment.NotificationSetting, onSettingSwitched: (SettingsNotificationsFragment.NotificationsSettingsEnum, Boolean) -> Unit) {
            settingsTitleTextView.text = settingOption.name
            settingsTitleTextView.textColor = ContextCompat.getColor(itemView.context, android.R.color.black)
            // The old listener is cleared first, or setting isChecked on a recycled row would fire
            // the previous row's listener and report a switch the user never made.
            itemView.findViewById<Switch>(R.id.switch_setting)?.setOnCheckedChangeListener(null)
            // A null enabled flag shows as off.
            itemView.findViewById<Switch>(R.id.switch_setting)?.isChecked = settingOption.enabled ?: false
            itemView.findViewById<ImageView>(R.id.img_arrow).gone()
            itemView.findViewById<Switch>(R.id.switch_setting)?.visible()
            itemView.findViewById<Switch>(R.id.switch_setting)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    AnalyticsUtils.trackCustomPushNotificationsSettingsSwitchedEvent(settingOption.notificationType.toString(), if (isChecked) "switch on" else "switch off")
                    // Only the callback is told of the switch; settingOption.enabled keeps its old
                    // value.
                    onSettingSwitched( settingOption.notificationType, isChecked)
                }
            })
        }

    }

}
