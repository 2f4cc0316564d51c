/*
 * Fills one pet-tag row from a Pet the same way a mention row is filled. The difference is that a
 * tap passes the whole Pet to PetTagListener.onClickPet rather than just its username.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PetTagListener

class PetTagViewHolder(view: View, private val petTagListener: PetTagListener) : RecyclerView.ViewHolder(view) {

    /**
     * Returns true in every path, including a null pet, where the row's views are left as the
     * previous bind set them.
     */
    fun bind(pet: Pet?): Boolean {
        if (pet == null)
            return true
        itemView.findViewById<LinearLayout>(R.id.action_container)?.gone()
        itemView.findViewById<TextView>(R.id.txt_pet_name)?.text = pet.name
        itemView.findViewById<TextView>(R.id.txt_pet_username)?.text = pet.username
        if (pet.isPetVerified)
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.gone()

        if (pet.isPetRescued)
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.gone()

        // The memorial lookup, unlike the others, has no safe call, so a layout without
        // img_pet_memorial throws here.
        if (pet.showPetMemorial)
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).gone()

        ImageUtils.loadAvatarWithThumb(
            itemView.context,
            pet.avatar,
            itemView.findViewById(R.id.img_pet_avatar)
        )
        // Set anew on each bind so the closure holds the pet now shown, not one from an earlier
        // bind of this recycled view.
        itemView.setOnClickListener {
            petTagListener.onClickPet(pet)
        }
        return true
    }
}
