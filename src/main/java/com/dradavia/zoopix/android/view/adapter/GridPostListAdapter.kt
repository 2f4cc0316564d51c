/*
 * Shows paged posts in a grid. Each GridPostViewHolder gets the detail type, a search flag and the
 * click callback when it binds. Retry and click callbacks are optional, and a null retry becomes a
 * no-op.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.adapter.diff.PostDiffCallback
import com.dradavia.zoopix.android.view.adapter.viewholders.GridPostViewHolder

class GridPostListAdapter(postDetailType: PostDetailType? = PostDetailType.Feed,
                      retry: (() -> Unit)? = null,
                      onItemClick: ((position: Int) -> Unit)? = null
):NetworkAwarePagedAdapter<Post>(retry ?: {}, PostDiffCallback()) {

    /**
     * A null type (search grids) opens posts like the feed does.
     */
    var postDetailType: PostDetailType = postDetailType ?: PostDetailType.Feed
    var onItemClick: ((position: Int) -> Unit)? = onItemClick

    // The JVM name changeFromSearch keeps this generated setter from clashing with the explicit
    // setFromSearch below, which has the same signature.
    @set:JvmName("changeFromSearch") var fromSearch:Boolean = false

    // The screens call this setter by name.
    fun setFromSearch(fromSearch: Boolean) {
        this.fromSearch = fromSearch
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        GridPostViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_grid_post, parent, false))

    enum class PostDetailType{Feed, PetShow, PetShowHistory}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if(holder is GridPostViewHolder){
            // All three settings are read at bind time, so changing them affects only rows bound
            // afterwards.
            holder.bind(getItem(position),postDetailType, fromSearch, onItemClick)
        }
    }
}
