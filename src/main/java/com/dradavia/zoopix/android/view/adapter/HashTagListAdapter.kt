/*
 * Shows a paged list of hashtags in a RecyclerView. The paging adapter compares items with
 * HashtagDiffCallback. onCreateViewHolder inflates one row layout per holder, and onBindViewHolder
 * hands the item at each position to the holder's bind. bind fills in the hashtag name and the
 * post count, then wires a click that opens that hashtag's posts.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Hashtag
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.view.adapter.diff.HashtagDiffCallback

class HashTagListAdapter : PagedListAdapter<Hashtag, RecyclerView.ViewHolder>(HashtagDiffCallback()) {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HashtagViewHolder) {
            // getItem can return null for a placeholder that has not loaded yet. In that case bind
            // changes nothing, and the recycled row keeps whatever it showed before.
            holder.bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hashtag, parent, false)
        return HashtagViewHolder(view)
    }

    class HashtagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(hashtag: Hashtag?): Boolean {
            hashtag?.let {
                itemView.findViewById<TextView>(R.id.txt_hashtag_name).text = itemView.context.getString(R.string.hashtag_text, it.name)
                // The count is passed twice: first to pick the plural form, then as the format
                // argument. A count of 1 selects the singular form and prints 1.
                itemView.findViewById<TextView>(R.id.txt_hashtag_count).text = itemView.context.resources.getQuantityString(
                    R.plurals.public_posts,
                    hashtag.hashtagCount,
                    hashtag.hashtagCount
                )
                itemView.setOnClickListener {
                    // If the context is not an AppCompatActivity, the cast yields null and null is
                    // passed to the navigator.
                    NavigatorUtils.navigateToHashtagPosts(itemView.context as? AppCompatActivity, hashtag.name)
                }
            }
            return true
        }
    }
}
