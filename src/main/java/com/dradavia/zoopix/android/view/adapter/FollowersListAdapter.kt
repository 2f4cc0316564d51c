/*
 * Shows paged followers as pet rows, and hands the retry callback and the diff logic to
 * NetworkAwarePagedAdapter.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.view.adapter.diff.FollowerDiffCallback
import com.dradavia.zoopix.android.view.adapter.viewholders.PetViewHolder

class FollowersListAdapter(
    var errorListener: (errorMessage: String) -> Unit,
    retry: () -> Unit
) : NetworkAwarePagedAdapter<Follower>(retry, FollowerDiffCallback()) {

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PetViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_pet, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The superclass bind runs first for every holder. Only PetViewHolder rows then get the
        // follower, this adapter and errorListener, which carries a row's error message back to
        // the screen.
        super.onBindViewHolder(holder, position)
        if (holder is PetViewHolder) {
            holder.bind(getItem(position), this@FollowersListAdapter, errorListener = errorListener)
        }
    }
}
