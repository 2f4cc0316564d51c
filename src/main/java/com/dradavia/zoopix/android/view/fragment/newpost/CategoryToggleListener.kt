/*
 * Passes a checkbox's checked state to the observer's fragment as a category toggle.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.widget.CompoundButton
import com.dradavia.zoopix.android.model.SearchCategory

class CategoryToggleListener(
    private val observer: CategoryObserver,
    private val category: SearchCategory
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Same as PetShowCategoryToggleListener: category and buttonView are unused.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only isChecked is passed on, so every category's button makes the same toggleCategory
        // call on that fragment.
        observer.fragment.toggleCategory(isChecked)
    }
}
