/*
 * Feeds a RecyclerView a list of pets, followed by one trailing "more pets" tile that appears only
 * when the list is non-empty. getItemCount adds the extra slot, getItemViewType marks the last
 * position as the tile, and onCreateViewHolder and onBindViewHolder pick the holder by that type.
 * Pet rows reuse the PetViewHolder binding and then cap the username width by the badges shown.
 * The tile logs an analytics event and opens the pets-to-follow screen. Assigning petsToFollow
 * only stores the list; nothing here notifies the RecyclerView.
 */
package com.dradavia.zoopix.android.view.adapter

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.isVisible
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.PetBasic
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.PetOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.PetViewHolder

/**
 * errorListener is handed to every pet row's bind.
 */
class PetToFollowListAdapter(var errorListener: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The generated setter is renamed on the JVM so it does not clash with the explicit
     * setPetsToFollow below.
     */
    @set:JvmName("changePetsToFollow") var petsToFollow: List<Pet>? = null

    // The screens call this setter by name.
    fun setPetsToFollow(petsToFollow: List<Pet>?) {
        this.petsToFollow = petsToFollow
    }
    private val TYPE_PET = 1
    private val TYPE_MORE_PETS = 2

    override fun getItemCount(): Int {
        // With 3 pets this returns 4; a null or empty list returns 0, so the tile is not shown
        // either.
        var count = petsToFollow?.size ?: 0
        // One extra slot for the trailing "more pets" item
        if (count > 0)
            count++
        return count
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PetToFollowViewHolder) {
            // Only positions before the last reach here, so the index stays within the list, which
            // is non-null whenever the count is above zero.
            val pet = petsToFollow?.get(position)
            // The arguments left out take the defaults from PetViewHolder.bind.
            holder.bind(pet, this, errorListener = errorListener)
        } else if (holder is MorePetsViewHolder) {
            holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == TYPE_MORE_PETS) {
            val view = inflater.inflate(R.layout.item_more_pets, parent, false)
            MorePetsViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_pet_compact, parent, false)
            PetToFollowViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 pets, positions 0 to 2 are pets and position 3 is the tile.
        return if (position == itemCount - 1) TYPE_MORE_PETS else TYPE_PET
    }

    inner class MorePetsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            val img = itemView.findViewById<ImageView>(R.id.img_followmorepets)
            img.setImageDrawable(
                AppCompatResources.getDrawable(
                    itemView.context,
                    R.drawable.ic_followmorepets
                )
            )
            itemView.findViewById<LinearLayout>(R.id.follow_more_pets_container)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        AnalyticsUtils.trackCustomEvent("press_more_pets_to_follow_from_widget")
                        NavigatorUtils.navigateToPetsToFollow(
                            context = itemView.context as? AppCompatActivity
                        )
                    }
                })
        }
    }

    inner class PetToFollowViewHolder(view: View) : PetViewHolder(view) {
        override fun bind(
            pet: PetBasic?,
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
            fromSearch: Boolean,
            petOptionsListener: PetOptionsListener?,
            errorListener: (String) -> Unit,
        ): Boolean {
            // The base binding runs first, so the badge visibility checked below already reflects
            // this pet.
            super.bind(pet, adapter, fromSearch, petOptionsListener, errorListener)
            val resources: Resources? = itemView.context.resources
            if (resources != null) {
                // Shrink the username width by the space taken by each visible badge
                val spacing = resources.getDimensionPixelSize(R.dimen.xxsmall_size) +
                        resources.getDimensionPixelSize(R.dimen.margin_2)
                // The width is recomputed from zero on every bind, so a recycled row never keeps a
                // previous pet's cap.
                var usedSpace = 0
                if (itemView.findViewById<ImageView>(R.id.img_pet_verified).isVisible()) {
                    usedSpace += spacing
                }
                if (itemView.findViewById<ImageView>(R.id.img_pet_rescued).isVisible()) {
                    usedSpace += spacing
                }
                if (itemView.findViewById<ImageView>(R.id.img_pet_memorial).isVisible()) {
                    usedSpace += spacing
                }
                val txtUserName = itemView.findViewById<TextView>(R.id.txt_pet_username)
                // With the verified and rescued badges visible, the cap is xlarge_size minus two
                // spacings; with no badges, it is xlarge_size.
                txtUserName.maxWidth = resources.getDimensionPixelSize(R.dimen.xlarge_size) - usedSpace
            }
            // Returns true no matter what the base bind returned.
            return true
        }
    }

}
