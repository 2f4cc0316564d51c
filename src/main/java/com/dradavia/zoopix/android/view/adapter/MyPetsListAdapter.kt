/*
 * Shows the user's pets in a RecyclerView, with an optional "add pet" row always placed last.
 * getItemViewType picks the row type from the position, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands each holder to its own bind method based on the holder's
 * class. Pet rows mark the current pet, show its name, username and avatar, and report taps
 * through petListDelegate.onPetSelected. The add row reports taps through onAddPet.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PetListDelegate

import kotlinx.android.synthetic.main.item_add_pet.view.*
import kotlinx.android.synthetic.main.item_switch_pet.view.*

class MyPetsListAdapter(
    private var myPets: List<Pet>,
    private val petListDelegate: PetListDelegate,
    private val showAddPet: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Only swaps the list reference and sends no change notification, so visible rows keep their
    // old content until a notify call is made on this adapter.
    fun loadMyPets(pets: List<Pet>) {
        this.myPets = pets
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        // Any view type other than TYPE_ADD_PET gets a pet row.
        when (viewType) {
            TYPE_ADD_PET -> {
                val view = inflater.inflate(R.layout.item_add_pet, parent, false)
                holder = AddPetViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_switch_pet, parent, false)
                holder = MyPetViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The add row binds with no data. getOrNull leaves a pet row unbound if its position is
        // past the end of myPets, for example after loadMyPets shortened the list.
        when (holder) {
            is AddPetViewHolder -> holder.bind(petListDelegate)
            is MyPetViewHolder -> myPets.getOrNull(position)?.let { pet ->
                holder.bind(pet, petListDelegate)
            }
        }
    }

    // For example, 3 pets with showAddPet gives 4 rows, and the add row sits at index 3.
    override fun getItemCount(): Int = if (showAddPet) myPets.size + 1 else myPets.size

    // With 3 pets and showAddPet, itemCount is 4, so position 3 is TYPE_ADD_PET. Without
    // showAddPet, every position is TYPE_PET.
    override fun getItemViewType(position: Int): Int =
        if (position == itemCount - 1 && showAddPet) {
            TYPE_ADD_PET
        } else {
            TYPE_PET
        }

    companion object {
        const val TYPE_ADD_PET = 0
        const val TYPE_PET = 1
    }

    class MyPetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pet: Pet, petListDelegate: PetListDelegate) = itemView.run {
            // Compares the pet with Pet equality against the stored current pet, so at most the
            // matching rows show the selected mark.
            if (pet == UserUtils.getCurrentPet(context)) {
                img_switch_pet_selected.visible()
            } else {
                img_switch_pet_selected.gone()
            }
            txt_name.text = pet.name
            txt_username.text = pet.username
            // The placeholder is set before the avatar load so a recycled row never shows the
            // previous pet's avatar. The xsmall URL may be null.
            image_avatar.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_avatar_profile_lightgrey
                )
            )
            ImageUtils.loadAvatar(context, pet.avatar?.xsmall, image_avatar)
            setAction(pet, petListDelegate)
        }

        /**
         * The listener is set again on every bind so it captures the pet currently bound to this
         * recycled view.
         */
        private fun setAction(pet: Pet, petListDelegate: PetListDelegate) =
            itemView.setOnClickListener { petListDelegate.onPetSelected(pet) }
    }

    class AddPetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(petListDelegate: PetListDelegate) = itemView.run {
            img_add_pet.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_followmorepets_withoutcircle
                )
            )
            itemView.setOnClickListener { petListDelegate.onAddPet() }
        }
    }
}
