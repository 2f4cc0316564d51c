/*
 * Fills one mention row from a PetBasic: name, username, three badge icons and the avatar, with
 * the action container hidden. A tap on the row hands the pet's username to
 * MentionsListener.onPetSelected.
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
import com.dradavia.zoopix.android.model.PetBasic
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.MentionListAdapter
import com.dradavia.zoopix.android.view.adapter.interfaces.MentionsListener

open class MentionViewHolder(view: View, private val mentionsListener: MentionsListener) : RecyclerView.ViewHolder(view) {

    open fun bind(pet: PetBasic?, adapter: MentionListAdapter): Boolean {
        // A null pet returns true before any view is touched, so a recycled row keeps the text,
        // badges and click listener from its previous bind.
        if (pet == null)
            return true
        itemView.findViewById<LinearLayout>(R.id.action_container)?.gone()
        itemView.findViewById<TextView>(R.id.txt_pet_name)?.text = pet.name
        itemView.findViewById<TextView>(R.id.txt_pet_username)?.text = pet.username
        // Each badge is set in both branches because rows are reused; without the gone() call a
        // badge would stay visible from an earlier pet.
        if (pet.isPetVerified)
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_verified)?.gone()

        if (pet.isPetRescued)
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.gone()

        // Unlike the lookups above, this one has no safe call, so the layout must contain
        // img_pet_memorial or this line throws.
        if (pet.showPetMemorial)
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).visible()
        else
            itemView.findViewById<ImageView>(R.id.img_pet_memorial).gone()

        ImageUtils.loadAvatarWithThumb(itemView.context, pet.avatar, itemView.findViewById(R.id.img_pet_avatar))
        itemView.setOnClickListener {
            mentionsListener.onPetSelected(pet.username)
        }
        return true
    }
}
