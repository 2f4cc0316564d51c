/*
 * Backs a suggestion drop-down of species names with a case-insensitive prefix filter.
 * performFiltering builds matches from tempItems, and publishResults replaces the adapter's
 * contents with them, or with all of tempItems when there are no matches or the typed text is
 * null.
 */
package com.dradavia.zoopix.android.view.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import java.lang.ref.WeakReference

class SpeciesAdapter(
    context: Context,
    resourceId: Int,
    listSpecies: List<String>
) : ArrayAdapter<String>(
    context,
    resourceId, listSpecies
) {
    val contextRef = WeakReference(context)
    val resource = resourceId
    /**
     * Separate copy of the full list that the filter always reads, so clear() in publishResults
     * does not lose the source items.
     */
    var tempItems = listSpecies.toMutableList()
    /**
     * Scratch list shared across filtering passes and cleared at the start of each one.
     */
    var suggestions = mutableListOf<String>()

    private val speciesFilter = object : Filter() {
        override fun performFiltering(chars: CharSequence?): FilterResults {
            // Example: with Cat, Dog and other, the input "d" gives Dog and other, and the input
            // "x" gives only other.
            chars?.let {
                suggestions.clear()
                tempItems.forEach { species ->
                    val speciesWithSpacing = species.toLowerCase()
                    val constraintWithSpacing = chars.toString().toLowerCase()

                    // "other" is always offered, whatever was typed
                    if (speciesWithSpacing.startsWith(constraintWithSpacing) || species == "other") {
                        suggestions.add(species)
                    }
                }
                val filterResults = FilterResults()
                // A copy of the suggestions list, so the next filtering pass does not change the
                // published result.
                filterResults.values = suggestions.toMutableList()
                filterResults.count = suggestions.size
                return filterResults
            } ?: run {
                // A null constraint yields every item.
                return FilterResults().apply {
                    val list = (tempItems as List<String>).toMutableList()
                    values = list
                    count = list.size
                }
            }
        }

        override fun publishResults(
            constraint: CharSequence?,
            results: FilterResults
        ) {
            clear()
            // toMutableList produces an ArrayList, so this cast succeeds for the results of both
            // branches above.
            val filterList = results.values as? ArrayList<String>
            filterList?.let { list ->
                if (list.size > 0) {
                    addAll(list)
                } else {
                    addAll(tempItems.toMutableList())
                }
            } ?: run {
                addAll(tempItems.toMutableList())
            }
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        return speciesFilter
    }

}
