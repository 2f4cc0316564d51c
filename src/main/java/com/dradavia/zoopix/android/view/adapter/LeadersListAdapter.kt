/*
 * Shows pet show leaders in a RecyclerView, taken from the list given at construction. Each row
 * shows the pet's username, a small thumbnail of the post image, a rating bar and the rating text.
 * Ranks 1 to 3 get a trophy icon with its own width, place label and colour. Every other rank
 * hides the trophy and shows a numbered place label. A row click runs onItemClick and then opens
 * the pet's profile. The theme's main colour tints the current pet's bar when that pet is off the
 * podium.
 */
package com.dradavia.zoopix.android.view.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.NewPetShowTheme
import com.dradavia.zoopix.android.model.PetShowWinner
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.NumberFormatter
import com.dradavia.zoopix.android.util.UserUtils

/**
 * theme is read on every bind, so a new value only affects rows bound after the change.
 */
class LeadersListAdapter(var onItemClick: () -> Unit, private val leaders: ArrayList<PetShowWinner>, var theme: NewPetShowTheme?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return leaders.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dialog_item_leader, parent, false)
        return LeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LeaderViewHolder) {
            holder.bind(leaders[position])
        }
    }

    /**
     * The holder is inner so that bind can read the adapter's onItemClick and theme.
     */
    inner class LeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(leader: PetShowWinner) {
            itemView.findViewById<TextView>(R.id.txt_username).text = leader.pet?.username
            // The click does nothing when the leader has no pet. When there is a pet, the callback
            // runs before the navigation starts.
            itemView.setOnClickListener {
                leader.pet?.let { pet ->
                    onItemClick.invoke()
                    NavigatorUtils.navigateToProfile(itemView.context as AppCompatActivity, pet)
                }
            }

            ImageUtils.loadImgPostWithThumb(
                    itemView.context,
                    leader.image,
                    itemView.findViewById(R.id.img_post),
                    ImageSize.SMALL)

            // The trophy is made visible again first, because this recycled row may last have
            // shown a rank above 3, where the else branch hid it.
            itemView.findViewById<ImageView>(R.id.img_award).visibility = View.VISIBLE
            // Each branch styles the trophy, place label and rating colour, then yields the
            // drawable that the rating bar will use.
            val progressBar = when (leader.ranking) {
                1 -> {
                    val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.progress_bar_gold)
                    val layoutParams = itemView.findViewById<ImageView>(R.id.img_award).layoutParams
                    // The trophy shrinks with rank: gold uses med_size_plus20_percent, silver
                    // med_size_plus10_percent and bronze med_size. Each dimension is cut to whole
                    // pixels by toInt.
                    layoutParams.width = itemView.resources.getDimension(R.dimen.med_size_plus20_percent).toInt()
                    itemView.findViewById<ImageView>(R.id.img_award).layoutParams = layoutParams
                    itemView.findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_trophy_awards_gold))
                    itemView.findViewById<TextView>(R.id.txt_place).text = itemView.context.getString(R.string.first_place_caps)
                    itemView.findViewById<TextView>(R.id.txt_rating).setTextColor(ContextCompat.getColor(itemView.context, R.color.gold))
                    drawable
                }
                2 -> {
                    val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.progress_bar_silver)
                    val layoutParams = itemView.findViewById<ImageView>(R.id.img_award).layoutParams
                    layoutParams.width = itemView.resources.getDimension(R.dimen.med_size_plus10_percent).toInt()
                    itemView.findViewById<ImageView>(R.id.img_award).layoutParams = layoutParams
                    itemView.findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_trophy_awards_silver))
                    itemView.findViewById<TextView>(R.id.txt_place).text = itemView.context.getString(R.string.second_place_caps)
                    itemView.findViewById<TextView>(R.id.txt_rating).setTextColor(ContextCompat.getColor(itemView.context, R.color.silver))
                    drawable
                }
                3 -> {
                    val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.progress_bar_bronze)
                    val layoutParams = itemView.findViewById<ImageView>(R.id.img_award).layoutParams
                    layoutParams.width = itemView.resources.getDimension(R.dimen.med_size).toInt()
                    itemView.findViewById<ImageView>(R.id.img_award).layoutParams = layoutParams
                    itemView.findViewById<ImageView>(R.id.img_award).setImageDrawable(AppCompatResources.getDrawable(itemView.context, R.drawable.ic_trophy_awards_bronze))
                    itemView.findViewById<TextView>(R.id.txt_place).text = itemView.context.getString(R.string.third_place_caps)
                    itemView.findViewById<TextView>(R.id.txt_rating).setTextColor(ContextCompat.getColor(itemView.context, R.color.bronze))
                    drawable
                }
                else -> {
                    // mutate gives this bar its own drawable state. The colour filter applied
                    // below then stays on this row and does not spread to other bars built from
                    // the same resource.
                    val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.progress_bar_orange)?.mutate()
                    itemView.findViewById<ImageView>(R.id.img_award).gone()
                    // A ranking of 7, for example, is formatted into leader_place_th as 7.
                    itemView.findViewById<TextView>(R.id.txt_place).text = itemView.context.getString(R.string.leader_place_th, leader.ranking)
                    itemView.findViewById<TextView>(R.id.txt_rating).setTextColor(ContextCompat.getColor(itemView.context, R.color.primary))
                    drawable
                }
            }
            // Assigning the drawable on every bind replaces any tint left from this row's previous
            // binding.
            itemView.findViewById<ProgressBar>(R.id.bar_overall_rating).progressDrawable = progressBar

            // Outside the podium, the current pet's bar is tinted with the theme's main colour
            if (UserUtils.getCurrentPet(itemView.context)?.id == leader.pet?.id && leader.ranking > 3) {
                theme?.let {
                    it.mainColor?.let {
                        // The cast assumes the bar's drawable is a LayerDrawable, and only the
                        // layer at index 1 is tinted. Color.parseColor throws
                        // IllegalArgumentException if mainColor is not a colour string it accepts.
                        val layerDrawable = itemView.findViewById<ProgressBar>(R.id.bar_overall_rating).progressDrawable as LayerDrawable
                        layerDrawable.getDrawable(1).setColorFilter(Color.parseColor(it), PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            // The rate, on a scale of 0 to 5, becomes a bar value out of 100. For example, 3.7
            // gives 370 / 5 = 74, and 4.99 gives 99.8, which toInt cuts to 99.
            itemView.findViewById<ProgressBar>(R.id.bar_overall_rating).progress = (leader.rate * 100 / 5).toInt()
            itemView.findViewById<TextView>(R.id.txt_rating).text = NumberFormatter.formatOneDecimal(leader.rate)
        }
    }
}
