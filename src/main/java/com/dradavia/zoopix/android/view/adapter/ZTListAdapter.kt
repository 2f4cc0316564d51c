/*
 * Shows a list of SearchCategory2 banners, each with its host's username and an image loaded
 * through Glide. Taps on the banner or on the view-event text go to onItemClick, while a tap on
 * the username logs an analytics event tagged with pageName and opens the host pet's profile.
 * Glide requests are cleared on recycle so a reused row does not show an old banner.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.GlideApp
import com.dradavia.zoopix.android.util.NavigatorUtils
import kotlinx.android.synthetic.main.item_zootivity_banner.view.*

class ZTListAdapter(
    var zootivities: List<SearchCategory2>,
    var onItemClick: (SearchCategory2) -> Unit,
    var pageName: String? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_zootivity_banner, parent, false)
        return ZootivityViewHolder(
            view
        )
    }

    override fun getItemCount() = zootivities.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ZootivityViewHolder is ever created, so this check always passes.
        if (holder is ZootivityViewHolder) {
            holder.bind(zootivities[position])
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Cancels any pending load for this row and blanks the image, so a later bind with no
        // bannerImage leaves it empty rather than showing the previous banner.
        GlideApp.with(holder.itemView.context).clear(holder.itemView.img_banner)
        holder.itemView.img_banner.setImageDrawable(null)
    }

    inner class ZootivityViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Always returns true; a null item binds nothing and leaves the row's earlier text and
         * listeners in place.
         */
        fun bind(zootivity: SearchCategory2?): Boolean {
            zootivity?.let { st ->
                itemView.txt_host_username.text =
                    itemView.context.getString(R.string.at_text, st.hostUsername)
                itemView.img_banner.setOnClickListener {
                    onItemClick(st)
                }
                itemView.txt_view_event.setOnClickListener {
                    onItemClick(zootivity)
                }
                itemView.txt_host_username.setOnClickListener {
                    // Tracked on every tap; navigation follows only when the context is an
                    // AppCompatActivity and hostPet is non-null.
                    AnalyticsUtils.trackCustomEventVisitZootivityHost(pageName)
                    (itemView.context as? AppCompatActivity)?.let { activity ->
                        zootivity.hostPet?.let { profile ->
                            NavigatorUtils.navigateToProfile(activity, profile)
                        }
                    }

                }
                itemView.context?.let { ctx ->
                    st.bannerImage?.let { url ->
                        GlideApp.with(ctx)
                            .load(url)
                            .into(itemView.img_banner)
                    }
                }
            }
            return true
        }
    }
}
