/*
 * Shows pet show results as a list whose first row is a podium and whose later rows each show one
 * winner in a large card. Rows are counted and fetched straight from awardedPets, and the podium
 * also reads every entry of that list to fill its three places. getItemViewType picks the row
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the row to
 * PodiumViewHolder or ItemViewHolder. The ranking of each PetShowWinner (1, 2 or 3) picks the
 * labels, frames and trophies.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.getDisplayWidth
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.util.ImageUtils
import kotlinx.android.synthetic.main.animation_item_winner.view.*
import kotlinx.android.synthetic.main.animation_podium.view.*

class PetShowResultsAnimationListAdapter(var awardedPets: MutableList<PetShowWinner?>): ListAdapter<PetShowWinner, RecyclerView.ViewHolder>(DiffCallback()) {

    // View type codes returned by getItemViewType and compared in onCreateViewHolder; the two must
    // stay different, or every row would inflate the podium layout.
    var TYPE_PODIUM = 0
        private set
    val TYPE_ITEM = 1

    // Reads awardedPets, not the list held by ListAdapter, so rows follow awardedPets; a null
    // entry comes back as null.
    override fun getItem(position: Int): PetShowWinner? {
        return awardedPets[position]
    }

    // The podium counts as a row, so four entries give four rows: the podium at position 0, then
    // item rows for indexes 1 to 3.
    override fun getItemCount(): Int {
        return awardedPets.size
    }

    // The first row is the podium, every following row a single winner
    override fun getItemViewType(position: Int): Int {
        return if(position == 0) TYPE_PODIUM else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == TYPE_PODIUM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.animation_podium, parent, false)
            PodiumViewHolder(itemView)
        }else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.animation_item_winner, parent, false)
            ItemViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is ItemViewHolder -> holder.bind(getItem(position))
            is PodiumViewHolder -> holder.bind()
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A null item leaves the view unchanged; the returned true is ignored by onBindViewHolder.
         */
        fun bind(item: PetShowWinner?): Boolean = with(itemView) {
            item?.let { petShowWinner ->
                when (petShowWinner.ranking) {
                    // Any ranking other than 1 to 3 sets neither the label nor the frame, so the
                    // view keeps what it already showed.
                    1 -> {
                        txt_place.text = context.getString(R.string.first_place_all_caps)
                        img_frame.setImageResource(R.drawable.winnersframe_gold)
                    }
                    2 -> {
                        txt_place.text = context.getString(R.string.second_place_all_caps)
                        img_frame.setImageResource(R.drawable.winnersframe_silver)
                    }
                    3 -> {
                        txt_place.text = context.getString(R.string.third_place_all_caps)
                        img_frame.setImageResource(R.drawable.winnersframe_bronze)
                    }
                }

                val img_post_container_layoutParams = img_post_container.layoutParams as ConstraintLayout.LayoutParams
                // The container takes 94% of the display width; a 1080 px display gives (1080 *
                // 0.94).toInt() = 1015.
                img_post_container_layoutParams.width = (getDisplayWidth(context) * 0.94).toInt()
                img_post_container.layoutParams = img_post_container_layoutParams

                val img_post_layoutParams = img_post.layoutParams as FrameLayout.LayoutParams
                // The post image is a square at 70% of the container width: 1080 * 0.94 * 0.7 =
                // 710.64, cut to 710 px for both sides.
                val imgSize = (getDisplayWidth(context) * 0.94 * 0.7).toInt()
                img_post_layoutParams.width = imgSize
                img_post_layoutParams.height = imgSize
                img_post.layoutParams = img_post_layoutParams

                ImageUtils.loadImgPostWithThumb(context, petShowWinner.image, img_post, ImageSize.MEDIUM)
                ImageUtils.loadAvatarWithThumb(context, petShowWinner.pet?.avatar, img_avatar_winner)
                txt_winner_username.text = petShowWinner.pet?.username
            }
            true
        }
    }

    inner class PodiumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Fills the podium from the whole awardedPets list rather than from one item, so that list
         * must already hold the winners.
         */
        fun bind(): Boolean = with(itemView) {
            txt_congratulations.typeface =  ResourcesCompat.getFont(context, R.font.bukhariscript_regular)

            // Entries are walked in list order, and a later entry with the same ranking overwrites
            // the earlier slot. Null entries and rankings outside 1 to 3 are skipped, and slots
            // are only made visible here, never hidden.
            awardedPets.forEach { winner ->
                winner?.let { winnerUwu ->
                    when (winnerUwu.ranking) {
                        1 -> {
                            item_1_place.visible()
                            // The three place slots share the same child ids, so each lookup is
                            // scoped to its slot view.
                            item_1_place.findViewById<TextView>(R.id.txt_username).text = winnerUwu.pet?.username
                            ImageUtils.loadAvatarWithThumb(context, winnerUwu.pet?.avatar, item_1_place.findViewById<ImageView>(R.id.img_avatar))

                            item_1_place.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.trophy_podium_gold)

                        }
                        2 -> {
                            item_2_place.visible()
                            item_2_place.findViewById<TextView>(R.id.txt_username).text = winnerUwu.pet?.username
                            ImageUtils.loadAvatarWithThumb(context, winnerUwu.pet?.avatar, item_2_place.findViewById<ImageView>(R.id.img_avatar))
                            item_2_place.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.trophy_podium_silver)
                        }
                        3 -> {
                            item_3_place.visible()
                            item_3_place.findViewById<TextView>(R.id.txt_username).text = winnerUwu.pet?.username
                            ImageUtils.loadAvatarWithThumb(context, winnerUwu.pet?.avatar, item_3_place.findViewById<ImageView>(R.id.img_avatar))
                            item_3_place.findViewById<ImageView>(R.id.img_award).setImageResource(R.drawable.trophy_podium_bronze)
                        }
                    }
                }
            }
            true
        }
    }

    // Matches winners by id and compares their contents with equals.
    class DiffCallback : DiffUtil.ItemCallback<PetShowWinner>() {
        override fun areItemsTheSame(oldItem: PetShowWinner, newItem: PetShowWinner): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: PetShowWinner, newItem: PetShowWinner): Boolean {
            return oldItem == newItem
        }

    }
}
