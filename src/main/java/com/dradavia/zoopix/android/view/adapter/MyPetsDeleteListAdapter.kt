/*
 * Shows the user's pets in item_pet_delete rows, each with name, username, avatar and a delete
 * button. The button hands that Pet to the PetListDelegate. The list lives in myPets, and
 * loadMyPets swaps it without notifying RecyclerView, so the caller must trigger a refresh
 * afterwards.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PetListDelegate

class MyPetsDeleteListAdapter(private var myPets: List<Pet>,
                              private val petListDelegate: PetListDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return myPets.size
    }

    fun loadMyPets(pets: List<Pet>) {
        this.myPets = pets
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MyPetDeleteViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_pet_delete, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyPetDeleteViewHolder) {
            // getOrNull guards against a stale position. For example, a bind for position 3 after
            // the list shrank to 3 items leaves the row unbound instead of throwing.
            val petAtPosition = myPets.getOrNull(position)
            if(petAtPosition != null){
                holder.bind(petAtPosition, petListDelegate)
            }
        }
    }
            
    class MyPetDeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(pet: Pet, petListDelegate: PetListDelegate) {
            // The name, username and avatar views sit inside the pet_delete_avatar view, so each
            // one is looked up through it.
            itemView.findViewById<View>(R.id.pet_delete_avatar).findViewById<TextView>(R.id.txt_name).text = pet.name
            itemView.findViewById<View>(R.id.pet_delete_avatar).findViewById<TextView>(R.id.txt_username).text = pet.username
            ImageUtils.loadAvatarWithThumb(itemView.context, pet.avatar, itemView.findViewById<View>(R.id.pet_delete_avatar).findViewById<ImageView>(R.id.image_avatar))
            setAction(pet, petListDelegate)

        }

        /**
         * Each bind sets a new listener in place of the old one, so a recycled button always
         * reports the pet of its current row.
         */
        fun setAction(pet: Pet, petListDelegate: PetListDelegate){
            itemView.findViewById<Button>(R.id.pet_delete_button).setOnClickListener {
                petListDelegate.onPetSelected(pet)
            }
        }
    }
}
