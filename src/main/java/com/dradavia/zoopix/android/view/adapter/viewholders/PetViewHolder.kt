/*
 * Fills one RecyclerView row from a PetBasic: its name, username, guardian, species and breed,
 * status badges and avatar. It also sets up profile navigation and a follow button with three
 * states chosen by the followingStatus string. The follow and unfollow click lambdas change
 * pet.followingStatus right away and call adapter.notifyDataSetChanged(), so the adapter binds the
 * row again and the when-branch picks the matching handle method. The network result then keeps
 * that status or rolls it back. The width weight of pet_data_container is set according to the
 * subtype, the options listener and ownership, and handleOwnPet runs last so that the current
 * pet's own row overrides it.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.model.Licker
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetBasic
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FollowUtil
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.adapter.interfaces.PetOptionsListener

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

open class PetViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Weights for pet_data_container, whose width is 0 so the weight decides its share. 80 is used
     * on the current pet's own row, 65 when the options button is hidden, and 50 when a Pet row
     * shows its options.
     */
    private val extendedWidthPetDataWeight = 80f
    private val optionButtonHiddenPetDataWeight = 65f
    private val collapsedPetDataWeight = 50f

    /**
     * Attaches the pet data to the xml controls
     */
    open fun bind(
        pet: PetBasic?,
        adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
        fromSearch: Boolean = false,
        petOptionsListener: PetOptionsListener? = null,
        errorListener: (String) -> Unit
    ): Boolean {

        // A null pet returns before any view is touched, so a recycled row keeps whatever an
        // earlier bind left in it. Every path of bind returns true.
        if (pet == null) {
            return true
        }

        val currentPet = UserUtils.getCurrentPet(itemView.context)
        // If there is no current pet, bind returns before any text, listener or visibility is set.
        val currentPetId = currentPet?.id ?: return true

        // Marks the row as pending and binds it again before the request is sent, so the user sees
        // the requested state at once.
        val followClick: (View) -> Unit = {
            pet.followingStatus = "FOLLOW_PENDING"
            adapter.notifyDataSetChanged()
            FollowUtil.follow(
                itemView.context,
                currentPetId,
                pet.id,
                {
                    // On success the status string handed back by FollowUtil replaces the
                    // optimistic "FOLLOW_PENDING", and the follow is tracked.
                    pet.followingStatus = it
                    AnalyticsUtils.trackCustomEventToDoFollow(currentPetId, pet.id)
                    adapter.notifyDataSetChanged()
                },
                {
                    // On failure the status goes back to null, which binds as not following. The
                    // error message goes to errorListener only when it is non-null.
                    pet.followingStatus = null
                    adapter.notifyDataSetChanged()
                    it?.let {
                        errorListener(it)
                    }
                }
            )
        }

        // Asks for confirmation before unfollowing.
        val unfollowClick: (View) -> Unit = {
            val dialogBuilder = AlertDialogBuilderCustom(itemView.context)
            dialogBuilder.setTitle(itemView.context.getString(R.string.confirm_unfollow, pet.name))
            dialogBuilder.setPositiveButton(itemView.context.getString(R.string.unfollow)) { _, _ ->
                val previousStatus = pet.followingStatus
                // previousStatus is kept so a failed unfollow can restore either the accepted or
                // the pending state, not just one of them.
                pet.followingStatus = null
                adapter.notifyDataSetChanged()
                // The request runs off the main thread. A thrown exception becomes null, so an
                // exception and a non-successful response both take the same rollback branch in
                // uiThread.
                doAsync {
                    val resp = try {
                        MyPetsRepository.unFollowPet(itemView.context, currentPetId, pet.id)
                    } catch (e: Exception) {
                        null
                    }
                    uiThread {
                        // True both when resp is null and when isSuccessful is false; only a
                        // confirmed success is tracked as an unfollow.
                        if (resp?.isSuccessful != true) {
                            pet.followingStatus = previousStatus
                            adapter.notifyDataSetChanged()
                        } else {
                            AnalyticsUtils.trackCustomEventToDoUnfollow(currentPetId, pet.id)
                        }
                    }
                }
            }
            dialogBuilder.setNegativeButton(itemView.context.getString(R.string.cancel)) { _, _ -> }
            dialogBuilder.create().show()
        }

        // Navigate to pet profile.
        itemView.findViewById<LinearLayout>(R.id.pet_data_container)?.setOnClickListener {
            // Pet passes fromSearch through. A PetBasic that is none of these three subtypes does
            // nothing when clicked.
            if (pet is Pet) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet, fromSearch)
            } else if (pet is Licker) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet)
            } else if (pet is Follower) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet)
            }
        }

        // Navigate to pet profile.
        itemView.findViewById<ImageView>(R.id.img_pet_avatar)?.setOnClickListener {
            // The avatar uses the same subtype dispatch as the data container.
            if (pet is Pet) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet, fromSearch)
            } else if (pet is Licker) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet)
            } else if (pet is Follower) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet)
            }
        }

        itemView.findViewById<TextView>(R.id.txt_pet_name)?.text = pet.name
        itemView.findViewById<TextView>(R.id.txt_pet_username)?.text = pet.username

        // Info View
        itemView.findViewById<TextView>(R.id.txt_pet_guardian)?.gone()
        // The guardian line was just hidden, so a recycled row shows it again only when this pet
        // has a guardian.
        pet.petGuardian?.let {
            itemView.findViewById<TextView>(R.id.txt_pet_guardian)
                ?.text = itemView.context.getString(R.string.pet_guardian_vh, it)
            itemView.findViewById<TextView>(R.id.txt_pet_guardian)
                ?.visible()
        }

        // If either field is present the other falls back to "unknown". For example, species "Dog"
        // with breed null formats as "Dog" and "unknown".
        if (pet.species != null || pet.breed != null) {
            itemView.findViewById<TextView>(R.id.txt_pet_type)
                ?.text = itemView.context.getString(
                R.string.animal_species_breed,
                pet.species ?: "unknown",
                pet.breed ?: "unknown"
            )
            itemView.findViewById<TextView>(R.id.txt_pet_type)?.visible()
        } else {
            itemView.findViewById<TextView>(R.id.txt_pet_type)?.gone()
        }

        // Each badge is set both ways so that a recycled row does not keep a badge from an earlier
        // pet.
        if (pet.isPetVerified) {
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.visible()
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.gone()
        }

        if (pet.isPetRescued) {
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.gone()
        }

        if (pet.showPetMemorial) {
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).visible()
        } else {
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).gone()
        }

        val avatar = pet.avatar

        val petImageView = itemView.findViewById<ImageView>(R.id.img_pet_avatar)
        ImageUtils.loadAvatarWithThumb(itemView.context, avatar, petImageView)

        // Navigate to pet profile.
        itemView.setOnClickListener {
            // The whole-row click handles only Pet and Licker; Follower rows navigate through the
            // container and avatar listeners only.
            if (pet is Pet) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet, fromSearch)
            } else if (pet is Licker) {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, pet)
            }
        }

        // Shown again on every bind because handleOwnPet may have hidden it when this holder last
        // showed the current pet.
        itemView.findViewById<LinearLayout>(R.id.btn_view)?.visible()

        // Any value other than the two listed, null included, binds as not following and gets the
        // follow listener.
        when (pet.followingStatus) {
            "FOLLOW_ACCEPTED" -> {
                handleFollowAccepted(unfollowClick)
            }
            "FOLLOW_PENDING" -> {
                handleFollowPending(unfollowClick)
            }
            else -> {
                handleNotFollowing(followClick)
            }
        }
        val isPetOwner: Boolean

        // Pet rows show the options button and give the data container weight 50. The click passes
        // the options button view on to the listener.
        if (pet is Pet) {
            val extendedWidthParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                collapsedPetDataWeight
            )
            itemView.findViewById<LinearLayout>(R.id.linear_pet_options)?.visible()
            itemView.findViewById<LinearLayout>(R.id.pet_data_container)?.layoutParams = extendedWidthParams
            itemView.findViewById<LinearLayout>(R.id.pet_options_btn_view)?.setOnClickListener {
                petOptionsListener?.onPetOptionsMenuClick(itemView.findViewById(R.id.pet_options_btn_view), pet as Pet)
            }
            // Business pets swap the guardian line for the business type. Other pets show the
            // guardian line again only if it exists, and hide a business type left over from a
            // recycled row.
            if (pet.isBusiness) {
                itemView.findViewById<TextView>(R.id.txt_pet_guardian)?.gone()
                itemView.findViewById<TextView>(R.id.txt_business_type)?.visible()
                itemView.findViewById<TextView>(R.id.txt_business_type)?.text =
                    itemView.context.getString(R.string.business_type, pet.businessType)
            } else {
                if (pet.petGuardian != null) {
                    itemView.findViewById<TextView>(R.id.txt_pet_guardian)?.visible()
                }
                itemView.findViewById<TextView>(R.id.txt_business_type)?.gone()
            }
        }

        val hiddenPetOptionsWeightParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            optionButtonHiddenPetDataWeight
        )
        // Licker and Follower rows never have options, so the data container takes weight 65.
        if (pet is Licker || pet is Follower) {
            itemView.findViewById<TextView>(R.id.txt_business_type)?.gone()
            itemView.findViewById<LinearLayout>(R.id.linear_pet_options)?.gone()
            itemView.findViewById<LinearLayout>(R.id.pet_data_container)?.layoutParams =
                hiddenPetOptionsWeightParams
        }
        // Only a Pet can be owned here. It counts as owned when its ownerId matches the ownerId of
        // the current pet, which is read again from UserUtils.
        isPetOwner = pet is Pet && pet.ownerId == UserUtils.getCurrentPet(
            itemView.context
        )?.ownerId
        // Owned Pet rows keep their options no matter what. Other rows hide them only when no
        // listener is given. For example, a Pet with a different owner and a non-null listener
        // keeps its options at weight 50.
        if (!isPetOwner) {
            if (petOptionsListener == null) {
                itemView.findViewById<LinearLayout>(R.id.linear_pet_options)?.gone()
                itemView.findViewById<LinearLayout>(R.id.pet_data_container)?.layoutParams =
                    hiddenPetOptionsWeightParams
            }
        }
        // Runs last so that its own-row layout overrides every weight set above.
        handleOwnPet(pet, currentPetId)

        return true
    }

    /**
     * If we already follow the pet
     */
    private fun handleFollowAccepted(unFollowListener: ((View) -> Unit)?) {
        // Each state handler sets the icon, attaches the same listener to both btn_view and
        // txt_action, and sets the label's color and text.
        itemView.findViewById<ImageView>(R.id.img_button)
            ?.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_accentmark_circle))

        itemView.findViewById<LinearLayout>(R.id.btn_view)
            ?.setOnClickListener(unFollowListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setOnClickListener(unFollowListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setTextColor(ContextCompat.getColor(itemView.context, R.color.primary))

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.text = itemView.context.getString(R.string.following)
    }

    /**
     * If we already have requested a follow but not accepted yet
     */
    private fun handleFollowPending(unFollowListener: ((View) -> Unit)?) {
        // Pending uses the unfollow listener too, so tapping a pending request asks for
        // confirmation and then cancels it.
        itemView.findViewById<ImageView>(R.id.img_button)
            ?.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_setings_requested_invited))

        itemView.findViewById<LinearLayout>(R.id.btn_view)
            ?.setOnClickListener(unFollowListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setOnClickListener(unFollowListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.darker_gray))

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.text = itemView.context.getString(R.string.following_requested)
    }

    /**
     * If we are not following the pet
     */
    private fun handleNotFollowing(followListener: ((View) -> Unit)?) {
        // A not-followed row gets the add icon and the follow listener.
        itemView.findViewById<ImageView>(R.id.img_button)
            ?.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_add))

        itemView.findViewById<LinearLayout>(R.id.btn_view)
            ?.setOnClickListener(followListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setOnClickListener(followListener)

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.setTextColor(ContextCompat.getColor(itemView.context, R.color.primary))

        itemView.findViewById<TextView>(R.id.txt_action)
            ?.text = itemView.context.getString(R.string.follow)
    }

    private fun handleOwnPet(pet: PetBasic, currentPetId: Int) {
        // On the current pet's own row the follow button is hidden and the data container widens
        // to weight 80.
        if (pet.id == currentPetId) {
            itemView.findViewById<LinearLayout>(R.id.btn_view)?.gone()
            val extendedWidthParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                extendedWidthPetDataWeight
            )
            itemView.findViewById<LinearLayout>(R.id.pet_data_container)?.layoutParams = extendedWidthParams
        }
    }
}
