/*
 * Pages a list of pets and lets the user unblock each pet's owner. The parent adapter gets the
 * retry callback and PetDiffCallback. This class inflates item_pet rows, and onBindViewHolder runs
 * the parent's binding before filling the row from the item at that position. Tapping a row's
 * button asks ModerationUtils to unblock the owner and reports progress, success or failure
 * through the constructor callbacks.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.ModerationUtils
import com.dradavia.zoopix.android.view.adapter.diff.PetDiffCallback
import kotlinx.android.synthetic.main.item_pet.view.*
import org.jetbrains.anko.imageResource

/**
 * The callbacks are mutable and are read only when a click's result arrives, so reassigning them
 * also changes what rows that are already bound will call.
 */
class BlockedUsersListAdapter(var onProgress: () -> Unit,
                              var onUserUnblocked: () -> Unit,
                              var onError: () -> Unit,
                              retry: () -> Unit) : NetworkAwarePagedAdapter<Pet>(retry, PetDiffCallback()) {

    inner class BlockedUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * A null pet leaves the row as it was and still returns true.
         */
        fun bind(pet: Pet?): Boolean {
            pet?.apply {
                itemView.btn_view.visible()

                itemView.txt_pet_name?.text = name
                itemView.txt_pet_username?.text = username
                // The label is hidden first so a recycled row does not keep an earlier pet's
                // guardian when this pet has none.
                itemView.txt_pet_guardian?.gone()
                if (petGuardian != null) {
                    itemView.txt_pet_guardian?.text = itemView.context.getString(R.string.pet_guardian_vh, petGuardian)
                    itemView.txt_pet_guardian?.visible()
                }

                // If only one value is missing, "unknown" stands in for it. For example, species
                // "Cat" with a null breed is formatted with "Cat" and "unknown".
                if (species == null && breed == null) {
                    itemView.txt_pet_type?.gone()
                } else {
                    itemView.txt_pet_type?.text = itemView.context.getString(R.string.animal_species_breed,
                            species ?: "unknown", breed ?: "unknown")
                    itemView.txt_pet_type?.visible()
                }

                if (isPetVerified) itemView.img_pet_verified?.visible() else itemView.img_pet_verified?.gone()
                if (isPetRescued) itemView.img_pet_rescued?.visible() else itemView.img_pet_rescued?.gone()
                if (showPetMemorial) itemView.img_pet_memorial.visible() else itemView.img_pet_memorial.gone()

                // The placeholder is set before loading so a recycled row does not show the
                // previous avatar meanwhile.
                itemView.img_pet_avatar.imageResource = R.drawable.ic_avatar_profile_lightgrey

                ImageUtils.loadAvatarWithThumb(itemView.context, avatar, itemView.img_pet_avatar)

                itemView.img_button?.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_unlock))

                // The listener is replaced on every bind, so a click unblocks this pet's ownerId.
                itemView.btn_view?.setOnClickListener {
                    ModerationUtils.unblockUser(itemView.context, ownerId,
                            onUnblockSuccess = { onUserUnblocked.invoke() },
                            onUnblockError = { onError.invoke() },
                            onShowProgress = { onProgress.invoke() }
                    )
                }
                itemView.txt_action?.text = itemView.context.getString(R.string.unblock)
            }
            return true
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            BlockedUserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pet, parent, false))

    /**
     * Only BlockedUserViewHolder rows are filled here. Other holder types are left as the parent
     * bound them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = super.onBindViewHolder(holder, position).apply {
        if (holder is BlockedUserViewHolder) holder.bind(getItem(position))
    }
}
