/*
 * Shows pets in a paged list built on NetworkAwarePagedAdapter, using PetDiffCallback to compare
 * items. A missing retry action becomes an empty lambda. The chosen list style picks one of two
 * row layouts, and both use PetViewHolder. Binding runs the base class first, then hands the pet,
 * this adapter, the search flag and both listeners to the holder.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.view.adapter.diff.PetDiffCallback
import com.dradavia.zoopix.android.view.adapter.interfaces.PetOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.PetViewHolder

class PetListAdapter(
    petListStyle: PetListStyle? = null,
    var petOptionsListener: PetOptionsListener? = null,
    var errorListener: ((message: String) -> Unit),
    retry: (() -> Unit)? = null
) : NetworkAwarePagedAdapter<Pet>(retry ?: {}, PetDiffCallback()) {
    // With no style given, the list is vertical.
    private val petListStyle: PetListStyle = petListStyle ?: PetListStyle.PetListStyleVertical

    // The JVM setter is renamed so setFromSearch below can keep that name.
    @set:JvmName("changeFromSearch") var fromSearch = false

    // The screens call this setter by name.
    fun setFromSearch(fromSearch: Boolean) {
        this.fromSearch = fromSearch
    }

    enum class PetListStyle {
        PetListStyleVertical,
        PetListStyleHorizontal
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both branches build the same holder type and differ only in the inflated layout.
        return when (petListStyle) {
            PetListStyle.PetListStyleVertical -> PetViewHolder(
                inflater.inflate(
                    R.layout.item_pet,
                    parent,
                    false
                )
            )
            PetListStyle.PetListStyleHorizontal -> PetViewHolder(
                inflater.inflate(
                    R.layout.item_pet_compact,
                    parent,
                    false
                )
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base class binds first, so only PetViewHolder rows get pet data here.
        super.onBindViewHolder(holder, position)

        if (holder is PetViewHolder) {
            holder.bind(getItem(position), this, fromSearch, petOptionsListener, errorListener)
        }
    }
}
