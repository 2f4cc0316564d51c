/*
 * Builds the profile section of the settings screen on top of MainSettingsFragment. The list
 * entries depend on whether the current pet is a business. The toolbar shows the profile avatar
 * from the inherited profileViewModel, or a grey default image when there is no small avatar URL.
 * A switch-profile button opens SwitchPetDialog. The button stays visible only while the
 * activity-scoped MyPetsViewModel reports more than one pet. onCreate must set myPetsViewModel
 * before onViewCreated calls observe(), which reads it.
 */
package com.dradavia.zoopix.android.view.fragment.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.model.SettingsOption
import com.dradavia.zoopix.android.model.SettingsOptionId
import com.dradavia.zoopix.android.model.SettingsOptionType
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.dialog.SwitchPetDialog
import com.dradavia.zoopix.android.view.viewmodel.MyPetsViewModel

class SettingsProfileFragment : MainSettingsFragment() {

    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance and
     * its pet list.
     */
    private lateinit var myPetsViewModel: MyPetsViewModel

    override fun getContentName(): String {
        return "settings_profile"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no activity is attached, the field stays unset, and observe() would then fail on
        // first access.
        activity?.let { myPetsViewModel = ViewModelProviders.of(it).get(MyPetsViewModel::class.java) }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.settings_title).apply {
            text = getString(R.string.title_profile)
        }
        requireView().findViewById<ImageView>(R.id.toolbar_img_title).visible()
        // Shown by default here; the pets observer later hides it when there is at most one pet.
        requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.visible()
        requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                SwitchPetDialog().show(
                    fragmentManager,
                    "switchPet Dialog"
                )
                // The "settings" argument records where the pet switch was started from.
                AnalyticsUtils.trackCustomEventSwitchPet("settings")
            }
        })
        observe()
    }
    override fun initSettingsList() {
        val context = context
        // A missing context throws at once; otherwise the context is cast to AppCompatActivity,
        // which UserUtils uses to look up the current pet.
        if (context == null) throw TypeCastException("null cannot be cast to non-null type androidx.appcompat.app.AppCompatActivity")
        val user = context as AppCompatActivity
        (UserUtils.getCurrentPet(user))?.let { pet ->
            if (pet.isBusiness) {
                // If there is no current pet, nothing is added. A business pet gets three entries
                // in this order: edit business profile, edit about us, share. A regular pet gets
                // five: edit pet profile, edit about me, add pet, delete pet, share. Both kinds
                // reuse the same edit-profile label but carry different option ids.
                settingsList.add(SettingsOption(
                    SettingsOptionId.SettingsOptionIdEditBusinessProfile,
                    getString(R.string.settings_list_profile_edit_profile),
                    SettingsOptionType.SettingsOptionTypeDetails
                ))
                settingsList.add(SettingsOption(
                    SettingsOptionId.SettingsOptionIdEditAboutUs,
                    getString(R.string.settings_list_profile_edit_about_us),
                    SettingsOptionType.SettingsOptionTypeDetails
                ))
            } else {
                settingsList.add(SettingsOption(
                    SettingsOptionId.SettingsOptionIdEditPetProfile,
                    getString(R.string.settings_list_profile_edit_profile),
                    SettingsOptionType.SettingsOptionTypeDetails
                ))
                settingsList.add(SettingsOption(
                    SettingsOptionId.SettingsOptionIdEditAboutMe,
                    getString(R.string.settings_list_profile_edit_about_me),
                    SettingsOptionType.SettingsOptionTypeDetails
                ))
            }
            // Add and delete pet are offered only for non-business pets.
            if (!pet.isBusiness) {
                settingsList.add(
                    SettingsOption(
                        SettingsOptionId.SettingsOptionIdAddPet,
                        getString(R.string.settings_list_account_add_pet),
                        SettingsOptionType.SettingsOptionTypeDetails
                    )
                )
                settingsList.add(
                    SettingsOption(
                        SettingsOptionId.SettingsOptionIdDeletePet,
                        getString(R.string.settings_list_account_delete_pet),
                        SettingsOptionType.SettingsOptionTypeDetails
                    )
                )
            }
            // Share profile is added for every pet, always as the last entry.
            settingsList.add(SettingsOption(
                SettingsOptionId.SettingsOptionIdShareProfile,
                getString(R.string.share_profile),
                SettingsOptionType.SettingsOptionTypeDetails
            ))
        }
    }

    private fun observe() {
        val observer = object: Observer<Profile> {
            // Nothing changes while the fragment is detached from a context.
            override fun onChanged(profile: Profile?) {
                val user = context
                if (user != null) {
                    // The return leaves onChanged, so the default drawable below is set only when
                    // the profile, its avatar or the xsmall URL is null.
                    profile?.avatar?.xsmall?.let { avatarUrl ->
                        ImageUtils.loadAvatar(user, avatarUrl, requireView().findViewById<ImageView>(R.id.toolbar_img_title))
                        return
                    }
                    requireView().findViewById<ImageView>(R.id.toolbar_img_title).setImageDrawable(AppCompatResources.getDrawable(user, R.drawable.ic_avatardarkgrey))
                }
            }
        }

        profileViewModel.profile.observe(viewLifecycleOwner, observer)

        // For example, two pets make the switch button visible and one pet hides it; a null list
        // leaves its visibility unchanged.
        myPetsViewModel.petsLiveData.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer { pets ->
            pets?.let {
                if (it.size > 1) {
                    requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.visible()
                } else {
                    requireView().findViewById<LinearLayout>(R.id.btn_switch_profile)?.gone()
                }
            }
        })
    }
}
