/*
 * Shows a list of notification toggles: it loads their current values from NotificationsRepository
 * on a background thread and saves each edit back on its own. onCreate takes the MainViewModel
 * shared with the activity. onCreateView wires an adapter that starts with an empty list and whose
 * callback saves one changed setting. onViewCreated sets up the toolbar and then calls
 * loadNotificationSettings, which fetches the map and, back on the main thread, has
 * initNotificationSettingsList rebuild the rows and hand them to the adapter. Enum constant names
 * are the map keys for both reading and saving.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.FeatureFlag
import com.dradavia.zoopix.android.repository.NotificationsRepository
import com.dradavia.zoopix.android.view.adapter.NotificationsSettingsListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

class SettingsNotificationsFragment : ZoopixFragment() {

    /**
     * Scoped to the host activity, so feature flags loaded elsewhere in that activity are visible
     * here; it is only assigned in onCreate.
     */
    private lateinit var mainViewModel: MainViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: NotificationsSettingsListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Empty when first handed to the adapter; initNotificationSettingsList swaps in a new list, so
     * the adapter only sees the rows through setNotificationsSettings, not through this first
     * reference.
     */
    private var notificationsSettingsList: ArrayList<NotificationSetting> = ArrayList()

    /**
     * Each constant's toString() (its name, since it is not overridden) is the key in the settings
     * map, both when reading and when saving, so renaming a constant changes the key.
     */
    enum class NotificationsSettingsEnum {
        notificationsSoundsEnabled,
        notificationsAnimalSoundsEnabled,
        notificationsBirthdayEnabled,
        notificationsPetshowEnabled,
        notificationsFollowEnabled,
        notificationsLicksEnabled,
        notificationsMentionsEnabled,
        notificationsCommentsOnMyPostEnabled,
        notificationsSomeoneElseCommentedEnabled,
        notificationsZoopixNewsEnabled,
        notificationsChatEnabled
    }

    class NotificationSetting(
        var name: String,
        var notificationType: NotificationsSettingsEnum,
        var enabled: Boolean?
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * If the fragment has no activity here, mainViewModel stays unassigned.
         */
        activity?.run {
            mainViewModel = ViewModelProviders.of(this)
                .get(MainViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_settings_notifications,
            container, false)

        viewManager = LinearLayoutManager(activity)
        // The adapter calls back with the row's type and its new state after each toggle.
        viewAdapter = NotificationsSettingsListAdapter(
            notificationsSettingsList
        ) { notificationType: NotificationsSettingsEnum, isEnabled: Boolean ->

            doAsync {
                // Read on the background thread; if the fragment has lost its context by then, the
                // save is skipped silently.
                context
                    ?.let {
                        // A one-entry map: toggling licks off sends "notificationsLicksEnabled" to
                        // false.
                        val setting = mapOf(
                            notificationType.toString() to isEnabled
                        )
                        val response =
                            NotificationsRepository.saveNotificationsSettings(
                                it,
                                setting
                            )
                        // Only a response that arrived but failed is logged; a null response
                        // passes without a trace.
                        if (response != null && !response.isSuccessful) {
                            // Skips building the exception and message when no Timber tree is
                            // planted.
                            if (Timber.treeCount() > 0) {
                                Timber.e(
                                    Exception(
                                        "SaveNotificationSettingError"
                                    ),
                                    "Notifications settings not saved. Setting: $setting")
                            }
                        }
                    }
            }
        }
        
        recyclerView = view.findViewById<RecyclerView>(R.id.settings_notifications_recycler_view).apply {
            // The RecyclerView's own size does not change when rows are added or removed, so
            // layout work is reduced.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
        
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById<View>(R.id.toolbar_setting_notifications) as? Toolbar)
        (requireView().findViewById<View>(R.id.toolbar_setting_notifications) as? Toolbar)?.title = ""

        // The title goes in a separate TextView because the toolbar's own title is blanked just
        // above.
        val title: TextView = requireView().findViewById(R.id.txt_setting_title)
        title.text = getString(R.string.settings_list_profile_notifications)

        val actionbar = (activity as AppCompatActivity).supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)

        // Runs after the adapter and RecyclerView exist, since the result is pushed into
        // viewAdapter.
        loadNotificationSettings()
    }

    /**
     * Called on the main thread because it touches the adapter. Rows appear in the order they are
     * added. Every non-chat key must be in nSettings, because getValue throws
     * NoSuchElementException for a missing key. The chat key is only read when the flag allows
     * that row.
     */
    fun initNotificationSettingsList(nSettings: Map<String, Boolean>) {
        
        notificationsSettingsList = ArrayList()
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_sounds),
                NotificationsSettingsEnum.notificationsSoundsEnabled,
                nSettings.getValue(NotificationsSettingsEnum.notificationsSoundsEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_animal_sounds),
                NotificationsSettingsEnum.notificationsAnimalSoundsEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsAnimalSoundsEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_birthday),
                NotificationsSettingsEnum.notificationsBirthdayEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsBirthdayEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_petshow),
                NotificationsSettingsEnum.notificationsPetshowEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsPetshowEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_follow),
                NotificationsSettingsEnum.notificationsFollowEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsFollowEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_licks),
                NotificationsSettingsEnum.notificationsLicksEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsLicksEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_mentions),
                NotificationsSettingsEnum.notificationsMentionsEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsMentionsEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_comments_on_my_posts),
                NotificationsSettingsEnum.notificationsCommentsOnMyPostEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsCommentsOnMyPostEnabled.toString())
            )
        )
        
        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_comments_on_posts_i_commented_on),
                NotificationsSettingsEnum.notificationsSomeoneElseCommentedEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsSomeoneElseCommentedEnabled.toString())
            )
        )

        notificationsSettingsList.add(
            NotificationSetting(
                getString(R.string.notifications_settings_setting_zoopix_news),
                NotificationsSettingsEnum.notificationsZoopixNewsEnabled,
                nSettings
                    .getValue(NotificationsSettingsEnum
                        .notificationsZoopixNewsEnabled.toString())
            )
        )
        
        // The chat setting is only offered when the "zoochat" feature flag is enabled
        mainViewModel.getFeatureFlags().value?.apply {
            // Needs an exact "zoochat" match; if the feature-flag LiveData holds no value yet, the
            // chat row is left out, and nothing here adds it later.
            val zooChatFeatureFlag: FeatureFlag? = this.find { featureFlag -> featureFlag.feature == "zoochat"}
            if (zooChatFeatureFlag?.isEnabled == true) {
                notificationsSettingsList.add(
                    NotificationSetting(
                        getString(R.string.notifications_settings_setting_chat),
                        NotificationsSettingsEnum.notificationsChatEnabled,
                        nSettings
                            .getValue(NotificationsSettingsEnum
                                .notificationsChatEnabled.toString())
                    )
                )
            }
        }
        
        if (Timber.treeCount() > 0) {
            Timber.d("notificationsSettingsList ====> $notificationsSettingsList")
        }
            
        // Replaces the adapter's data with the freshly built list, then refreshes every row at
        // once.
        viewAdapter.setNotificationsSettings(notificationsSettingsList)
        viewAdapter.notifyDataSetChanged()
    }

    private fun loadNotificationSettings() {
        
        // The network call runs off the main thread; only the list rebuild is posted back.
        doAsync {

            // Captures the fragment's context once; if it is already gone, nothing is loaded and
            // the list stays empty.
            val context = context
                ?: return@doAsync

            val response = NotificationsRepository.getNotificationsSettings(context)

            response?.also {
                
                // A failed response, like a null one, leaves the empty list in place with no
                // message to the user.
                if (it.isSuccessful) {
                    
                    it.body()?.apply {
                        
                        // The receiver of apply is the body, so data is read from it again; a null
                        // data field ends the block without touching the UI.
                        val data = it.body()!!
                            .data ?: return@apply

                        if (Timber.treeCount() > 0) {
                            Timber.d("data =======> $data")
                        }
                        
                        // Posts back to the main thread, where changes to the adapter are allowed.
                        uiThread {
                            initNotificationSettingsList(data)
                        }   
                    }
                }
            }  
        }      
    }

    override fun getContentName(): String {
        // A fixed name that this screen gives to ZoopixFragment through the override.
        return "push_notification_settings"
    }
}
