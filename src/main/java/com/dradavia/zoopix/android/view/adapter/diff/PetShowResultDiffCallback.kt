/*
 * Lets DiffUtil keep a pet show result row in place across list updates as long as its id stays
 * the same.
 */
package com.dradavia.zoopix.android.view.adapter.diff

import androidx.recyclerview.widget.DiffUtil

import com.dradavia.zoopix.android.model.PetShowResult

// Rows count as the same result when their ids match.
class PetShowResultDiffCallback : DiffUtil.ItemCallback<PetShowResult>() {
    override fun areItemsTheSame(oldItem: PetShowResult, newItem: PetShowResult): Boolean {
        // The same id with unequal contents is a change that rebinds the row, not a remove and an
        // insert.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: PetShowResult, newItem: PetShowResult): Boolean {
        return oldItem == newItem
    }

}
