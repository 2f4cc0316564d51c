/*
 * Opens the explore-filter screen for the tapped zootivity and passes along the observer
 * fragment's current category. Nothing happens when the fragment's context is not an
 * AppCompatActivity.
 */
package com.dradavia.zoopix.android.view.fragment.search

import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.NavigatorUtils

internal class ZootivityCategoryClickAction(private val observer: ZootivitiesObserver) :
        (SearchCategory2) -> Unit {
    override fun invoke(selectedCategory: SearchCategory2) {
        val fragment = observer.fragment
        (fragment.context as? AppCompatActivity)?.let {
            NavigatorUtils.navigateToExploreFilter(it, selectedCategory, fragment.category)
        }
    }
}
