/*
 * Shows the "about" section of a profile, read from a ProfileViewModel shared at activity scope,
 * as either a pet layout or a business layout. onCreate fetches the ViewModel, onViewCreated
 * starts observing its profile LiveData, and each non-null profile is routed by isBusiness to one
 * of two bind methods. Both bind methods toggle container visibility, show the edit button only
 * when the current pet's id equals the profile id, and fill rows through loadField. The ViewModel
 * must be set in onCreate before observe runs.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Profile
import com.dradavia.zoopix.android.util.DateTimeUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.MentionsUtil
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.fragment.ZoopixFragment
import com.dradavia.zoopix.android.view.viewmodel.ProfileViewModel

import java.util.ArrayList

open class AboutMeFragment: ZoopixFragment() {
    /**
     * Obtained through ViewModelProviders.of(activity), so it is the one instance held by the
     * hosting activity, and every caller using that activity shares the same profile. It is
     * assigned only in onCreate.
     */
    protected lateinit var profileViewModel: ProfileViewModel

    /**
     * Hooks for ZoopixFragment: this one returns false for tracking the content view on resume,
     * and the next gives the content name.
     */
    override fun getShouldTrackContentViewOnResume() = false

    override fun getContentName() = "about_me"

    companion object {
        @JvmStatic
        fun newInstance() : AboutMeFragment {
            return AboutMeFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the fragment has no activity here, profileViewModel stays uninitialized, and the
        // later access in observe would throw for an unset lateinit.
        activity?.let { activity ->
            profileViewModel = ViewModelProviders.of(activity).get(ProfileViewModel::class.java)
        }
    }

    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_about_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here rather than in onCreate ties the observer to this view's lifecycle, so
        // a recreated view gets its own observer.
        observe()
    }

    fun observe() {
        // The lifecycle is resolved from the view lifecycle owner each time it is requested
        profileViewModel.profile.observe(LifecycleOwner { viewLifecycleOwner.lifecycle }, Observer { profile ->
            profile?.let {
                // Exactly one of the two bind methods runs for each emitted profile. Each one
                // switches the pet and business containers, so a change of profile type between
                // emissions swaps the visible layout.
                if (it.isBusiness) {
                    bindBusinessProfile(it)
                } else {
                    bindPetProfile(it)
                }
            }
        })
    }

    /**
     * Only the two container toggles run unconditionally. All field binding sits inside the
     * context and getCurrentPet lets, so with no current pet the rows keep their previous state.
     * The context is cast to AppCompatActivity, which assumes the host activity is one.
     */
    private fun bindPetProfile(profile: Profile) {
        requireView().findViewById<LinearLayout>(R.id.pet_general_info_data_container).visible()
        requireView().findViewById<LinearLayout>(R.id.business_general_info_data_container).gone()

        context?.let { context ->
            UserUtils.getCurrentPet(context as AppCompatActivity)?.let { currentPet ->
                val walkerId = currentPet.id
                if (walkerId != null) {
                    // Resets the avatar to a placeholder before loading, so an image from an
                    // earlier emission is not left showing. The avatar is loaded only when the
                    // current pet has a non-null id.
                    requireView().findViewById<ImageView>(R.id.img_pet_avatar).setImageResource(R.drawable.ic_avatar_profile_lightgrey)
                    ImageUtils.loadAvatarWithThumb(context, profile.avatar, requireView().findViewById(R.id.img_pet_avatar))
                    // Example: current pet id 7 and profile id 7 show the edit button, which opens
                    // the about-me editor with true. A profile id of 9 hides it.
                    if (walkerId == profile.id) {
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).visible()
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).setOnClickListener {
                            NavigatorUtils.navigateToEditAboutMe(context as AppCompatActivity, true)
                        }
                    } else {
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).gone()
                    }
                }

                // General
                loadField(profile.petGuardian, requireView().findViewById(R.id.linear_pet_guardian), R.string.pet_guardian)

                // The birth date is bound inline rather than through loadField because it is
                // formatted by DateTimeUtils, not shown as a raw string. The !! is covered by the
                // null check just above.
                if (profile.birthDate != null) {
                    requireView().findViewById<View>(R.id.linear_birthdate).visible()
                    (requireView().findViewById<View>(R.id.linear_birthdate).findViewById<TextView>(R.id.txt_info_title)).text = context.getString(R.string.birth_date)
                    (requireView().findViewById<View>(R.id.linear_birthdate).findViewById<TextView>(R.id.txt_info_value)).text = DateTimeUtils.formatBirthDate(profile.birthDate!!)
                } else {
                    requireView().findViewById<View>(R.id.linear_birthdate).gone()
                }

                loadField(profile.petType, requireView().findViewById(R.id.linear_pet_type), R.string.pet_type)
                loadField(profile.breed, requireView().findViewById(R.id.linear_breed), R.string.breed)
                // The value shown is the gender's enum constant name as it stands, not a string
                // resource.
                if (profile.gender != null) {
                    requireView().findViewById<View>(R.id.linear_gender).visible()
                    (requireView().findViewById<View>(R.id.linear_gender).findViewById<TextView>(R.id.txt_info_title)).text = context.getString(R.string.gender)
                    (requireView().findViewById<View>(R.id.linear_gender).findViewById<TextView>(R.id.txt_info_value)).text = profile.gender?.name
                } else {
                    requireView().findViewById<View>(R.id.linear_gender).gone()
                }

                loadField(profile.birthPlace, requireView().findViewById(R.id.linear_birthplace), R.string.birth_place)
                loadField(profile.hometown, requireView().findViewById(R.id.linear_hometown), R.string.hometown)

                loadField(profile.mom, requireView().findViewById(R.id.linear_mom), R.string.mom, profile.petTags)
                loadField(profile.dad, requireView().findViewById(R.id.linear_dad), R.string.dad, profile.petTags)
                loadField(profile.siblings, requireView().findViewById(R.id.linear_siblings), R.string.siblings, profile.petTags)
                loadField(profile.cousins, requireView().findViewById(R.id.linear_cousins), R.string.cousins, profile.petTags)

                loadField(profile.significantOthers, requireView().findViewById(R.id.linear_significant_others), R.string.significant_others, profile.petTags)
                loadField(profile.girlFriend, requireView().findViewById(R.id.linear_girlfriend), R.string.girlfriend, profile.petTags)
                loadField(profile.boyFriend, requireView().findViewById(R.id.linear_boyfriend), R.string.boyfriend, profile.petTags)
                loadField(profile.bestFriend, requireView().findViewById(R.id.linear_best_friend), R.string.best_friend, profile.petTags)
                loadField(profile.friends, requireView().findViewById(R.id.linear_friends), R.string.friends, profile.petTags)

                // Favorites
                val favoriteActivity = profile.favoriteActivity
                val favoriteFood: String? = profile.favoriteFood
                val favoritePlace: String? = profile.favoritePlace
                val favoriteToy: String? = profile.favoriteToy
                val favoriteTreat: String? = profile.favoriteTreat

                // The section shows if any favorite is non-empty, but each row uses loadField's
                // blank test. Example: favoriteFood "  " with the rest null shows the container,
                // but the food row is hidden, so the section appears with no visible rows.
                if (!favoriteActivity.isNullOrEmpty() || !favoriteFood.isNullOrEmpty() || !favoritePlace.isNullOrEmpty()
                        || !favoriteToy.isNullOrEmpty() || !favoriteTreat.isNullOrEmpty()) {
                    requireView().findViewById<View>(R.id.txt_describe_favorites).gone()
                    requireView().findViewById<View>(R.id.txt_list_favorites).gone()
                    requireView().findViewById<LinearLayout>(R.id.favorites_container).visible()

                    loadField(profile.favoriteActivity, requireView().findViewById(R.id.linear_activity), R.string.activity)
                    loadField(profile.favoritePlace, requireView().findViewById(R.id.linear_place), R.string.place)
                    loadField(profile.favoriteFood, requireView().findViewById(R.id.linear_food), R.string.food)
                    loadField(profile.favoriteToy, requireView().findViewById(R.id.linear_toy), R.string.toy)
                    loadField(profile.favoriteTreat, requireView().findViewById(R.id.linear_treat), R.string.treat)
                } else {
                    // With no favorites, the owner sees the prompt texts, and tapping the list
                    // text opens the editor. Other viewers see neither, and the favorites
                    // container is hidden in both cases.
                    if (walkerId == profile.id) {
                        (requireView().findViewById(R.id.txt_describe_favorites) as TextView).visible()
                        (requireView().findViewById(R.id.txt_list_favorites) as TextView).visible()
                        (requireView().findViewById(R.id.txt_list_favorites) as TextView).setOnClickListener {
                            NavigatorUtils.navigateToEditAboutMe(context as AppCompatActivity, true)
                        }
                    } else {
                        (requireView().findViewById(R.id.txt_describe_favorites) as TextView).gone()
                        (requireView().findViewById(R.id.txt_list_favorites) as TextView).gone()
                    }

                    // Hide favorite section
                    requireView().findViewById<LinearLayout>(R.id.favorites_container).gone()
                }
            }
        }
    }

    /**
     * Hides both the pet container and the favorites container, since favorites apply only to
     * pets. Unlike the pet path, the avatar is loaded without a placeholder reset and regardless
     * of the current pet. The fields are filled outside the getCurrentPet block, so they bind even
     * when there is no current pet.
     */
    private fun bindBusinessProfile(profile: Profile) {
        requireView().findViewById<LinearLayout>(R.id.pet_general_info_data_container).gone()
        requireView().findViewById<LinearLayout>(R.id.favorites_container).gone()
        requireView().findViewById<LinearLayout>(R.id.business_general_info_data_container).visible()

        context?.let { context ->
            ImageUtils.loadAvatarWithThumb(context, profile.avatar, requireView().findViewById(R.id.img_pet_avatar))

             UserUtils.getCurrentPet(context as AppCompatActivity)?.let { currentPet ->
                 val walkerId = currentPet.id
                if (walkerId != null) {
                    if (walkerId == profile.id) {
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).visible()
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).setOnClickListener {
                            // The owner's edit button here opens the about-us editor rather than
                            // the about-me editor used for pets.
                            NavigatorUtils.navigateToEditAboutUs(context as AppCompatActivity, true)
                        }
                    } else {
                        (requireView().findViewById(R.id.btn_edit) as LinearLayout).gone()
                    }
                }
            }

            loadField(profile.businessPresident, requireView().findViewById(R.id.linear_president), R.string.president)
            loadField(profile.businessAbout, requireView().findViewById(R.id.linear_about), R.string.about)
            loadField(profile.businessType, requireView().findViewById(R.id.linear_type), R.string.type)
            loadField(profile.businessServices, requireView().findViewById(R.id.linear_services), R.string.services)

            // businessFounded is numeric, so zero or below hides the row. A value of 12 is shown
            // as the text "12".
            if (profile.businessFounded > 0) {
                requireView().findViewById<View>(R.id.linear_founded).visible()
                (requireView().findViewById<View>(R.id.linear_founded).findViewById<TextView>(R.id.txt_info_title)).text = context.getString(R.string.founded)
                (requireView().findViewById<View>(R.id.linear_founded).findViewById<TextView>(R.id.txt_info_value)).text = profile.businessFounded.toString()
            } else {
                requireView().findViewById<View>(R.id.linear_founded).gone()
            }

            loadField(profile.businessFounder, requireView().findViewById(R.id.linear_founder), R.string.founder)
            loadField(profile.businessCoFounders, requireView().findViewById(R.id.linear_cofounders), R.string.co_founders)
            loadField(profile.businessPresident, requireView().findViewById(R.id.linear_president), R.string.president)

            loadField(profile.businessHistory, requireView().findViewById(R.id.linear_history), R.string.history)
            loadField(profile.businessMission, requireView().findViewById(R.id.linear_mission), R.string.mission)
            loadField(profile.businessPartners, requireView().findViewById(R.id.linear_partners), R.string.partners)
        }
    }

    /**
     * Shows the row only when value is non-null and not blank. For example, null, "" and "   " all
     * hide it, while "Rex" shows it. The row layout must contain txt_info_title and
     * txt_info_value. The value is rendered through MentionsUtil, so mentions and hashtags in it
     * are processed. If context is null, nothing changes and the row keeps its earlier visibility.
     */
    private fun loadField(value: String?, layout: View, titleId: Int, petTags: ArrayList<String>? = null) {
        context?.let { context ->
            if (value != null && !value.isBlank()) {
                layout.visible()
                (layout.findViewById<TextView>(R.id.txt_info_title)).text = context.getString(titleId)
                MentionsUtil.setTextWithMentionsAndHashTags(context, layout.findViewById(R.id.txt_info_value), value)
            } else {
                layout.gone()
            }
        }
    }
}
