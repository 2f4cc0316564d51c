/*
 * Lists MostAwarded entries in item_most_awarded rows, each with an award count, the pet's avatar
 * and username, and a tap that opens that pet's profile. The mutable mostAwardedPets field is read
 * on every count and bind. Assigning it does not notify RecyclerView, so a caller that replaces it
 * has to signal the change itself.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.MostAwarded
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils

class MostAwardedListAdapter
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    // Null means no data and gives zero rows.
    var mostAwardedPets: List<MostAwarded>? = null

    override fun getItemCount() = mostAwardedPets?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MostAwardedViewHolder) {
            // RecyclerView only binds positions below getItemCount, so get is reached only while
            // the list is non-null and holds that index.
            val petAtPosition: MostAwarded? = mostAwardedPets?.get(position)
            holder.bind(petAtPosition)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MostAwardedViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_most_awarded, parent, false))
    }

    inner class MostAwardedViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * A null entry leaves the recycled row showing whatever it showed before. The result is
         * always true and onBindViewHolder ignores it.
         */
        fun bind(mostAwarded: MostAwarded?): Boolean {

            if (mostAwarded != null) {
                itemView.findViewById<TextView>(R.id.txt_award_count).text = mostAwarded.awardsCount.toString()
                ImageUtils.loadAvatarWithThumb(
                    itemView.context,
                    mostAwarded.pet?.avatar,
                    itemView.findViewById(R.id.img_pet_avatar)
                )

                itemView.findViewById<TextView>(R.id.txt_pet_username)?.text = mostAwarded.pet?.username
                val petAwarded = mostAwarded.pet
                // The click listener is set or cleared on every bind because rows are reused.
                // Without the else branch, a row for an entry with no pet would keep the previous
                // row's navigation.
                if (petAwarded != null) {
                    itemView.findViewById<LinearLayout>(R.id.pet_container)?.setOnClickListener {
                        // Tapping navigates only when pet is a Pet. Any other type is
                        // ignored on tap.
                        if (mostAwarded.pet is Pet) {
                            // The profile opens marked as reached from the most awarded list.
                            // A context that is not an AppCompatActivity is passed on as null.
                            NavigatorUtils.navigateToProfile(
                                itemView.context as? AppCompatActivity,
                                petAwarded,
                                fromMostAwarded = true
                            )
                        }
                    }
                } else {
                    itemView.findViewById<LinearLayout>(R.id.pet_container)?.setOnClickListener(null)
                }
            }

            return true
        }
    }
}
