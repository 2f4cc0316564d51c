/*
 * Reacts to each selected search category by reshaping the category area of the publish screen. A
 * non-null category shows the categories layout. Its name then picks one of two containers. The
 * pet show container gets its switch, which may be pre-checked. The generic container is filled
 * with the category's icon, name and color. Each branch puts a new toggle listener on its switch,
 * holding this observer and the category, so toggles act on the latest value. A null category
 * hides the whole categories layout.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.util.GlideApp
import org.jetbrains.anko.textColor

class CategoryObserver(val fragment: PublishFragment) : Observer<SearchCategory> {

    override fun onChanged(category: SearchCategory?) {
        // Falls through to hiding the categories layout when there is no category,
        // no context, or no other-category container to toggle.
        category?.let {
            fragment.requireView().findViewById<LinearLayout>(R.id.layout_categories).visible()
            fragment.context?.let { context ->
                if (category.name == "Pet Show") {
                    fragment.setPetShowSwitch()
                    // The switch is pre-checked only when the post came from a pet show and the
                    // user has not unchecked it; a null fromPetshow counts as false through the ==
                    // true comparison.
                    if (fragment.newPostViewModel.fromPetshow.value == true && !fragment.mediaViewModel.uncheckedPetShow) {
                        fragment.requireView().findViewById<SwitchCompat>(R.id.switch_petshow_category)
                            .isChecked = true
                    }

                    // The listener is attached after the pre-check, so that programmatic isChecked
                    // change does not reach this new listener.
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switch_petshow_category)
                        .setOnCheckedChangeListener(PetShowCategoryToggleListener(this, category))

                    fragment.requireView()
                        .findViewById<ConstraintLayout>(R.id.petshow_category_container).visible()
                    fragment.requireView()
                        .findViewById<ConstraintLayout>(R.id.other_category_container)?.gone()
                } else {
                    GlideApp.with(context)
                        .load(category.toolbarIcon)
                        .into(fragment.requireView().findViewById<ImageView>(R.id.img_category_icon))
                    fragment.requireView().findViewById<TextView>(R.id.txt_category_name).text =
                        category.name
                    // color is a color resource id resolved against the context; when it is null
                    // the name keeps its current text color.
                    category.color?.let { color ->
                        fragment.requireView()
                            .findViewById<TextView>(R.id.txt_category_name).textColor =
                            ContextCompat.getColor(context, color)
                    }
                    fragment.requireView().findViewById<SwitchCompat>(R.id.switch_category)
                        .setOnCheckedChangeListener(CategoryToggleListener(this, category))
                    fragment.requireView()
                        .findViewById<ConstraintLayout>(R.id.petshow_category_container).gone()
                    fragment.requireView()
                        .findViewById<ConstraintLayout>(R.id.other_category_container)
                        ?.visible()
                }
            }
        } ?: fragment.requireView().findViewById<LinearLayout>(R.id.layout_categories).gone()
    }
}
