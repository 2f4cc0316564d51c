/*
 * Forwards each check change of a category switch to toggleCategory on the observer's fragment,
 * passing only the new checked state.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.widget.CompoundButton
import com.dradavia.zoopix.android.model.SearchCategory

class PetShowCategoryToggleListener(
    private val observer: CategoryObserver,
    private val category: SearchCategory
) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        observer.fragment.toggleCategory(isChecked)
    }
}
