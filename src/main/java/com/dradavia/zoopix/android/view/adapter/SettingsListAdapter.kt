/*
 * Shows a list of settings options in a RecyclerView. Each option's type picks one of four row
 * holders, and taps and switch changes are sent back to the caller's callbacks. getItemViewType
 * maps the option type to a view-type constant, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder applies the hidden state before passing the option and the needed callbacks
 * to the holder's bind. Detail rows report taps, switch rows report toggles and also write to the
 * pet or user repository, web rows open WebViewActivity themselves, and icon rows show an icon the
 * caller may load. Rows are recycled, so each bind resets the listeners, colours and visibility an
 * earlier bind may have changed.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.invisible
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.MyUserRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.WebViewActivity

import java.util.ArrayList

import kotlinx.android.synthetic.main.item_setting_with_icon.view.bottom_divider
import kotlinx.android.synthetic.main.item_setting_with_icon.view.img_arrow
import kotlinx.android.synthetic.main.item_setting_with_icon.view.img_icon
import kotlinx.android.synthetic.main.item_setting_with_icon.view.txt_setting_name
import kotlinx.android.synthetic.main.item_settings.view.switch_setting

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textColor

import timber.log.Timber

/**
 * settingsList is kept by reference and read by position on every call, so changes the caller
 * makes to it appear only after the adapter is notified.
 */
class SettingsListAdapter(
        private val settingsList: ArrayList<SettingsOption>,
        private val onSettingSelected: (settingOptionId: SettingsOptionId) -> Unit,
        private val onSettingSwitched: (settingOptionId: SettingsOptionId, enable: Boolean)-> Unit,
        private val onLoadProfileIcon: ((imgIcon: ImageView)-> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; their
     * values only need to differ from each other.
     */
    companion object {
        const val TYPE_DETAIL = 1
        const val TYPE_WEBVIEW = 2
        const val TYPE_SWITCH = 3
        const val TYPE_DETAIL_WITH_ICON = 4
    }

    /**
     * Any option type not matched here falls back to TYPE_DETAIL.
     */
    override fun getItemViewType(position: Int): Int {
        return when (settingsList[position].type) {
            SettingsOptionType.SettingsOptionTypeDetailsWithIcon -> TYPE_DETAIL_WITH_ICON
            SettingsOptionType.SettingsOptionTypeWebView -> TYPE_WEBVIEW
            SettingsOptionType.SettingsOptionTypeSwitch -> TYPE_SWITCH
            else -> TYPE_DETAIL
        }
    }

    /**
     * TYPE_WEBVIEW, TYPE_SWITCH and TYPE_DETAIL all inflate item_settings and differ only in the
     * holder class. Any unknown view type also gets a plain SettingViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_WEBVIEW -> SettingWebViewViewHolder(inflater.inflate(R.layout.item_settings, parent, false))
            TYPE_SWITCH -> SettingSwitchViewHolder(inflater.inflate(R.layout.item_settings, parent, false))
            TYPE_DETAIL_WITH_ICON -> SettingWithIconViewHolder(inflater.inflate(R.layout.item_setting_with_icon, parent, false))
            else -> SettingViewHolder(inflater.inflate(R.layout.item_settings, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return settingsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val setting = settingsList[position]
        // A hidden option keeps its place in the list but takes no room.
        holder.itemView.visibility = if (setting.isHidden) View.GONE else View.VISIBLE
        // layoutParams can be null before the view is attached, and then only the visibility
        // change applies.
        holder.itemView.layoutParams?.height = if (setting.isHidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT

        // SettingWithIconViewHolder is a SettingViewHolder, so its branch must stay above the
        // SettingViewHolder branch. Otherwise icon rows would bind through the plain detail path
        // and skip their icon handling.
        when(holder) {
            is SettingWebViewViewHolder -> holder.bind(setting)
            is SettingSwitchViewHolder -> holder.bind(setting, onSettingSwitched)
            is SettingWithIconViewHolder -> holder.bind(setting, onSettingSelected, onLoadProfileIcon)
            is SettingViewHolder -> holder.bind(setting, onSettingSelected)
        }
    }

    /**
     * Open so that SettingWithIconViewHolder can reuse its title, colour and click handling.
     */
    open class SettingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Read by the click listener at tap time, not at bind time, so a listener set by an
         * earlier bind calls whatever callback the latest bind stored.
         */
        private lateinit var onSettingSelected: (settingOptionId: SettingsOptionId) -> Unit

        private val settingsTitleTextView = itemView.findViewById<TextView>(R.id.txt_setting_name)
        private val settingsView = itemView.findViewById<LinearLayout>(R.id.settings_view)

        open fun bind(settingOption: SettingsOption, onSettingSelected: (settingOptionId: SettingsOptionId) -> Unit) {

            settingsTitleTextView.text = settingOption.title
            settingsTitleTextView.textColor = ContextCompat.getColor(itemView.context, android.R.color.black)

            // Disabled options set no new listener. A recycled row may still carry the listener
            // from an enabled option, and storing a no-op callback makes that old listener do
            // nothing. The gray title marks the row as disabled.
            if (settingOption.enabled) {
                this.onSettingSelected = onSettingSelected
                setAction(settingOption.settingId)
            } else {
                this.onSettingSelected = {}
                settingsTitleTextView.textColor = ContextCompat.getColor(itemView.context, R.color.gray)
            }
        }

        private fun setAction(settingId: SettingsOptionId) {
            settingsView.setOnClickListener {
                this.onSettingSelected(settingId)
            }
        }
    }

    /**
     * Opens its page directly rather than calling back to the adapter's owner.
     */
    class SettingWebViewViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val settingsTitleTextView = itemView.findViewById<TextView>(R.id.txt_setting_name)
        private val settingsView = itemView.findViewById<LinearLayout>(R.id.settings_view)

        fun bind(settingOption: SettingsOption) {

            settingsTitleTextView.text = settingOption.title
            settingsTitleTextView.textColor = ContextCompat.getColor(itemView.context, android.R.color.black)
            settingsView.setOnClickListener {

                var url = ""
                var title = ""
                // Only the license, terms-and-privacy and help ids fill in url and title. The
                // titles come from string resources, so they follow the app's localized strings.
                when (settingOption.settingId) {
                    SettingsOptionId.SettingsOptionIdLicense -> {
                        url = "https://app-site.example/license-agreement/"
                        title = itemView.context.getString(R.string.settings_list_support_license)
                    }
                    SettingsOptionId.SettingsOptionIdTermsAndPrivacy -> {
                        url = "https://app-site.example/terms-of-use-and-privacy-policy/"
                        title = itemView.context.getString(R.string.settings_list_support_terms_and_privacy)
                    }
                    SettingsOptionId.SettingsOptionIdHelp -> {
                        url = "https://app-site.example/faqs"
                        title = itemView.context.getString(R.string.faq)
                    }
                    else -> {}
                }

                // The extras are stored under the keys url and title, so the started activity has
                // to read those same names.
                itemView.context.startActivity(itemView.context.intentFor<WebViewActivity>("url" to url, "title" to title))
            }
        }
    }

    class SettingSwitchViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val settingsTitleTextView = itemView.findViewById<TextView>(R.id.txt_setting_name)

        fun bind(settingOption: SettingsOption, onSettingSwitched: (settingOptionId: SettingsOptionId, enable: Boolean)-> Unit) {

            settingsTitleTextView.text = settingOption.title
            settingsTitleTextView.textColor = ContextCompat.getColor(itemView.context, android.R.color.black)

            // The switch and arrow are looked up on every bind from the shared item_settings
            // layout. For this row kind the switch is shown and the arrow is hidden but keeps its
            // space.
            val settingsSwitch = itemView.findViewById<Switch>(R.id.switch_setting)
            settingsSwitch.visible()
            // The listener is cleared before isChecked is assigned below. This stops a listener
            // left by a recycled row from firing, and so from sending a repository update, when
            // the state is set in code.
            settingsSwitch.setOnCheckedChangeListener(null)

            val imgArrow = itemView.findViewById<ImageView>(R.id.img_arrow)
            imgArrow.invisible()

            when (settingOption.settingId) {
                SettingsOptionId.SettingsOptionIdPrivateAccount -> {

                    // With no current pet the bind stops here. The switch stays visible with no
                    // listener and keeps whatever checked state it had.
                    val pet = UserUtils.getCurrentPet(itemView.context)
                        ?: return

                    // Private account state is read from the current pet, not from the option. The
                    // caller is told of the change at once, before the privacy update is sent to
                    // the repository.
                    itemView.switch_setting.isChecked = pet.isPetPrivate
                    itemView.switch_setting.setOnCheckedChangeListener { _, isChecked ->
                        onSettingSwitched(settingOption.settingId, isChecked)

                        AnalyticsUtils.trackCustomEventPrivateAccount(isChecked.toString())
                        MyPetsRepository.updatePetPrivacy(itemView.context, pet.id, isChecked)
                    }
                }

                SettingsOptionId.SettingsOptionIdChatEnabled -> {

                    // The pet is only a guard here; the chat branch does not otherwise use it.
                    val pet = UserUtils.getCurrentPet(itemView.context)
                        ?: return

                    // Chat state starts from the option's isChecked. The caller learns the new
                    // state only after the update succeeds, and then receives chatEnabled from the
                    // response body, not the switch position. For example, switching on while the
                    // response says false reports false. After a failure or an empty body the
                    // caller is not told and the switch keeps the user's position.
                    itemView.switch_setting.isChecked = settingOption.isChecked
                    itemView.switch_setting.setOnCheckedChangeListener { _, isChecked ->

                        AnalyticsUtils.trackCustomEnableChatEvent(itemView.context, "settings", if (isChecked) "switch on" else "switch off")
                        MyUserRepository.updateIsChatEnabled(itemView.context, isChecked, { response ->
                            AnalyticsUtils.trackCustomEnableChatEvent(itemView.context, "settings", "successed")
                            val body = response.body()
                            if (body != null) {
                                val enable = body.chatEnabled

                                // Logs only when a Timber tree is planted.
                                if (Timber.treeCount() > 0) {
                                    Timber.d(">>>> chatEnabled: $enable")
                                }

                                onSettingSwitched(settingOption.settingId, enable)
                            } else {
                                if (Timber.treeCount() > 0) {
                                    Timber.e(Exception("UpdateChatEnabledError"), ">>>> chatEnabled null response")
                                }
                            }
                        }, { error ->
                            AnalyticsUtils.trackCustomEnableChatEvent(itemView.context, "settings", "failed")
                            if (Timber.treeCount() > 0) {
                                Timber.e(error, ">>>> updateIsChatEnabled failure: ${error.localizedMessage}")
                            }
                        })
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Uses the item_setting_with_icon layout, which must also provide txt_setting_name and
     * settings_view because the superclass looks them up by id.
     */
    class SettingWithIconViewHolder(itemView: View) : SettingViewHolder(itemView) {

        fun bind(settingOption: SettingsOption, onSettingSelected: (settingOptionId: SettingsOptionId) -> Unit, onLoadProfileIcon: ((imgIcon: ImageView)-> Unit)?) {

            super.bind(settingOption, onSettingSelected)
            // The divider, arrow, icon and normal typeface are restored on every bind because the
            // logout branch changes them and the view may later show another option. super.bind
            // has already restored the title colour.
            itemView.bottom_divider.visible()
            itemView.img_arrow.visible()
            itemView.img_icon.visible()
            itemView.txt_setting_name.setTypeface(null, Typeface.NORMAL)

            if (settingOption.settingId == SettingsOptionId.SettingsOptionIdManageYourProfile) {
                // Loading the profile icon is left to the caller. If no loader was given, the icon
                // keeps whatever image the view already held.
                onLoadProfileIcon?.invoke(itemView.img_icon)

            } else if(settingOption.settingId == SettingsOptionId.SettingsOptionIdLogout) {
                // The logout row has no divider, no icon and a bold accent-coloured title. The
                // arrow is made invisible rather than gone, so its space is kept.
                itemView.bottom_divider.gone()
                itemView.img_arrow.invisible()
                itemView.img_icon.gone()
                itemView.txt_setting_name.textColor = ContextCompat.getColor(itemView.context, R.color.colorAccent)
                itemView.txt_setting_name.setTypeface(null, Typeface.BOLD)

            } else {
                // AppCompatResources lets iconResId refer to a vector drawable on older platform
                // versions.
                itemView.img_icon.setImageDrawable(AppCompatResources.getDrawable(itemView.context, settingOption.iconResId))
            }
        }
    }
}
