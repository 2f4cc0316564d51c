/*
 * Opens a sort dialog preselected with the fragment's current sort order. When the user picks an
 * order, it reloads the fragment's posts for this zootivity within the parent category, stores the
 * choice and re-subscribes the fragment's observers.
 */
package com.dradavia.zoopix.android.view.fragment.search

import android.view.View
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.model.SortOrder
import com.dradavia.zoopix.android.view.fragment.dialog.SortDialog

internal class BannerSortClickListener(private val zootivity: SearchCategory2,
                                       private val fragment: ExploreFilterFragment)
    : View.OnClickListener {
    override fun onClick(view: View) {
        val sortDialog = SortDialog()
        sortDialog.selectedSortOrder = fragment.selectedSortOrder
        sortDialog.sortListener = object : SortDialog.SortListener {
            override fun onSort(sortItem: SortOrder) {
                // With no context or no parent category the pick is dropped: nothing reloads and
                // selectedSortOrder keeps its old value.
                if (null != fragment.context && null != fragment.parentCategory) {
                    fragment.viewModel.load(zootivity.searchTerm, fragment.parentCategory!!.searchTerm, sortItem.value)
                    fragment.selectedSortOrder = sortItem
                    fragment.observe()
                }
            }
        }
        sortDialog.show(fragment.fragmentManager, "sort dialog")
    }
}
