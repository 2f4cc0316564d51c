/*
 * Shows a settings screen as a RecyclerView of options, with taps and switch changes sent back
 * through lambdas given to SettingsListAdapter. onCreate gets activity-scoped ProfileViewModel and
 * MainViewModel and fills settingsList through the open initSettingsList, and onCreateView then
 * builds the adapter over that list. The showNavBottomOnExit flag links the tap handler to the
 * lifecycle: every tap clears it, onResume and doBack recompute it from the runtime class, and
 * onPause brings back the bottom navigation only while it is still set. onActivityResult handles
 * REQUEST_ADD_PET with RESULT_OK by switching MainActivity to the current pet.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType
import com.dradavia.zoopix.android.repository.AuthenticationRepository
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.SendBirdUtil
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.activity.AddPetActivity
import com.dradavia.zoopix.android.view.activity.AddPetOrigin
import com.dradavia.zoopix.android.view.activity.MainActivity
import com.dradavia.zoopix.android.view.adapter.SettingsListAdapter
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.MainViewModel
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import org.jetbrains.anko.support.v4.intentFor

/**
 * Open for reuse. refreshShouldShowBottomOnExit checks the runtime type against five settings
 * fragment classes, so those types keep the bottom navigation hidden when they pause.
 */
open class MainSettingsFragment : ZoopixFragment() {

    /**
     * Assigned only in onCreateView. The switch callback uses it to refresh a row, so it must not
     * be touched before the view exists.
     */
    private lateinit var viewAdapter: SettingsListAdapter

    /**
     * Both view models are fetched with the activity as owner, so they are shared with that
     * activity's other fragments. If activity is null in onCreate they stay unset, and any later
     * access throws.
     */
    protected lateinit var profileViewModel: ProfileViewModel
    protected lateinit var mainViewModel: MainViewModel
    /**
     * The switch callback finds rows here and passes their index to notifyItemChanged, so
     * positions in this list must match the adapter's row positions.
     */
    protected val settingsList = arrayListOf<SettingsOption>()

    /**
     * Starts true. Read only in onPause to decide whether to restore the bottom navigation.
     */
    private var showNavBottomOnExit: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        }


        // Runs once per fragment instance. getString needs the attached context, which onCreate
        // has.
        initSettingsList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // The adapter gets three lambdas: option taps, switch changes, and a binder that copies
        // the drawable of the activity's imageViewProfileSelected into a given ImageView. Each tap
        // first clears showNavBottomOnExit, so a screen opened from here keeps the bottom bar
        // hidden.
        viewAdapter = SettingsListAdapter(settingsList, { settingOptionId: SettingsOptionId ->
            showNavBottomOnExit = false
            when (settingOptionId) {
                SettingsOptionId.SettingsOptionIdAddPet -> {
                    // onResume hides this view again 300 ms after the fragment resumes.
                    requireView().findViewById<View>(R.id.invisible_progress)
                        ?.let { it.visible() }
                    activity?.apply {
                        startActivityForResult(
                            intentFor<AddPetActivity>(
                                "addPetOrigin" to AddPetOrigin.AddPet.name
                            ),
                            AddPetActivity.REQUEST_ADD_PET
                        )
                    }
                }
                SettingsOptionId.SettingsOptionIdShareProfile -> {
                    // Sharing starts only once the profile LiveData holds a value. Otherwise the
                    // tap only clears the flag.
                    this.profileViewModel.profile.value?.let {
                        onShareMyProfile(AnalyticsUtils.ShareSource.SourceProfile)
                    }
                }
                SettingsOptionId.SettingsOptionIdLogout -> {
                    this.context?.let {
                        // The second lambda passed to logout hides this progress again. The first
                        // only records the analytics event.
                        this.showProgress(true)

                        AuthenticationRepository.logout(
                            it,
                            {
                                AnalyticsUtils.trackCustomEvent("log_out")
                            },
                            {
                                this.showProgress(false)
                                // The server has ended the session; this ends it on the device.
                                (activity as? AppCompatActivity)?.let { UserUtils.logout(it) }
                            }
                        )
                    }
                }
                SettingsOptionId.SettingsOptionIdInviteFacebookFriends -> {
                    // Nothing in this branch hides the progress. onResume's showProgress(false) is
                    // the reset.
                    this.showProgress(true)

                    AnalyticsUtils.trackCustomEvent("invite_facebook_friends")

                    val content = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://petshare.example"))
                        .build()
                    ShareDialog.show(this, content)
                }
                SettingsOptionId.SettingsOptionIdClearSearchHistory -> {
                    DialogUtils.showClearSearchHistoryDialog(context, fragmentManager)
                }
                SettingsOptionId.SettingsOptionIdReportAProblem -> {
                    ModerationUtils.reportProblem(activity)
                }
                SettingsOptionId.SettingsOptionIdEmailZooPix -> {
                    ModerationUtils.emailZooPix(activity)
                }
                else -> {
                    // Every id not matched above goes here, including the promise, profile,
                    // friends, account, help and legal rows. The context cast gives null when the
                    // host is not an AppCompatActivity.
                    requireView().findViewById<View>(R.id.invisible_progress)
                        ?.let { it.visible() }
                    NavigatorUtils.navigateToSetting(
                        context as? AppCompatActivity,
                        settingOptionId
                    )
                }
            }
        }, { enabledOption: SettingsOptionId, enabled: Boolean ->
            when (enabledOption) {
                // Copies the private-account switch state onto the follow-requests row and redraws
                // only that row. For example, if that row sits at index 3, notifyItemChanged(3)
                // runs. If the base list has no follow-requests row, find returns null and nothing
                // happens.
                SettingsOptionId.SettingsOptionIdPrivateAccount -> {
                    val followRequests =
                        settingsList.find { option: SettingsOption -> option.settingId == SettingsOptionId.SettingsOptionIdFollowRequests }
                    followRequests?.let {
                        it.enabled = enabled
                        viewAdapter.notifyItemChanged(settingsList.indexOf(it))
                    }
                }
                // postValue delivers the value asynchronously. Turning chat off also disconnects
                // from SendBird, and turning it on does not reconnect here.
                SettingsOptionId.SettingsOptionIdChatEnabled -> {
                    this.mainViewModel.isChatEnabled().postValue(enabled)
                    if (!enabled) {
                        this.context?.let {
                            SendBirdUtil.disconnectFromSendBird(it)
                        }
                    }
                }
                else -> Unit
            }
        }, { imgView: ImageView ->
            imgView.setImageDrawable(
                activity?.findViewById<ImageView>(R.id.imageViewProfileSelected)?.drawable
            )
        })

        val settingsListRecyclerView =
            view.findViewById<RecyclerView>(R.id.settings_recycler_view).apply {
                // Tells the RecyclerView that adapter changes do not alter its own size.
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(activity)
                adapter = viewAdapter
            }

        return view
    }

    /**
     * The toolbar setup casts activity to AppCompatActivity without a check, so the host must be
     * one or this throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).setSupportActionBar(this.requireView().findViewById(R.id.settings_toolbar))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Blanks the toolbar title so that only the settings_title TextView shows the heading.
        this.requireView().findViewById<Toolbar>(R.id.settings_toolbar).title = ""
        this.requireView().findViewById<TextView>(R.id.settings_title)
            .let {
                it.text = this.getString(R.string.settings_section_title)
            }
    }

    /**
     * The order of the add calls sets the row order. The base list has seven rows and ends with
     * Logout. Overrides replace the list that onCreate builds.
     */
    open fun initSettingsList() {
        settingsList.apply {
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdZoopixPromise,
                    getString(R.string.settings_list_friends_zoopix_promise),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.heart
                )
            )
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdManageFriendsAndFollowers,
                    getString(R.string.settings_manage_friends_and_followers),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.ic_add
                )
            )
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdManageYourProfile,
                    getString(R.string.settings_manage_profile),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.heart
                )
            )
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdSettingsAndAccountInfo,
                    getString(R.string.settings_settings_and_account_info),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.settings_cog_filled
                )
            )
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdHelpCenter,
                    getString(
                        R.string.help_center
                    ),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.settings_help_icon
                )
            )
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdLegal,
                    getString(
                        R.string.settings_legal
                    ),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon,
                    iconResId = R.drawable.ic_accentmark_circle
                )
            )
            // No iconResId is given, so this row uses the SettingsOption default.
            add(
                SettingsOption(
                    SettingsOptionId.SettingsOptionIdLogout,
                    getString(R.string.settings_list_account_logout),
                    SettingsOptionType.SettingsOptionTypeDetailsWithIcon
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Clears any progress left showing by the logout or Facebook invite branches.
        this.showProgress(false)

        // Handler() posts on the current thread's looper. The safe call on view skips the hide if
        // the view is gone by then.
        Handler().postDelayed({
            this.view?.findViewById<View>(R.id.invisible_progress)
                ?.let { it.gone() }
        }, 300)

        (context as? MainActivity)?.apply {
            // Hides the bottom navigation while this screen is showing. It is skipped when the
            // context is not a MainActivity.
            this.setShowNavBottom(false)
            this.showBottomBar(false)
        }

        // Restores the flag that a tap may have cleared, so coming back to this screen makes it
        // default to restoring the bar again.
        refreshShouldShowBottomOnExit()
    }

    override fun onPause() {
        super.onPause()


        (activity as? MainActivity)?.apply {
            // For example, the base fragment resumes with the flag true, so leaving shows the bar.
            // A SettingsProfileFragment resumes with it false, so the bar stays hidden.
            if (showNavBottomOnExit) {
                this.setShowNavBottom(true)
                this.showBottomBar(true)
            }
        }
    }

    override fun doBack() {
        super.doBack()

        // Recomputes the flag after a back action, the same way onResume does.
        refreshShouldShowBottomOnExit()
    }

    private fun refreshShouldShowBottomOnExit() {
        // True only for types other than the five listed. A plain MainSettingsFragment gets true,
        // and a SettingsLegalFragment gets false.
        showNavBottomOnExit =
            !(this is SettingsProfileFragment || this is SettingsManageFriendsAndFollowersFragment
                    || this is SettingsLegalFragment || this is SettingsHelpCenterFragment
                    || this is SettingsAccountInfoFragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // REQUEST_ADD_PET must match the request code passed to startActivityForResult in the Add Pet branch.
        if (requestCode == AddPetActivity.REQUEST_ADD_PET && resultCode == Activity.RESULT_OK) {
            // a new pet has been added
            context?.let {
                // Reads the current pet. The switch happens only when it is non-null and the
                // activity is a MainActivity.
                val newPet = UserUtils.getCurrentPet(it)
                if (newPet != null) {
                    (activity as? MainActivity)?.switchPet(newPet)
                }
            }

        }
    }

    /**
     * Fixed screen name. Subclasses return it too unless they override it.
     */
    override fun getContentName(): String = "settings"
}
