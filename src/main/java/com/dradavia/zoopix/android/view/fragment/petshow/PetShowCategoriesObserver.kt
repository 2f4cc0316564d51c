/*
 * Builds the pet-type filter strip whenever the category list changes. It finds the root category
 * whose search term is CATEGORY_PET_TYPE_VALUE and puts a synthetic all-pets entry in front of its
 * subcategories. It then creates a SearchFilterAdapter tinted with the show's accent colour and
 * installs it on the filter RecyclerView, using the fragment's filterViewManager. Tapping a filter
 * stores the choice in the shared view model, reloads posts for that search term and re-observes
 * the posts.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.toFirebaseValidEventName
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.SearchFilterAdapter

internal class PetShowCategoriesObserver(private val owner: PetShowFeedFragment) : Observer<List<SearchCategory2>?> {

    override fun onChanged(parentCategories: List<SearchCategory2>?) {
        val context = owner.context ?: return
        if (parentCategories == null) return
        // The filter strip is left untouched if no category with the pet-type search term exists,
        // or (below) if that category has no subcategory list.
        val rootCategory = parentCategories.find { it.searchTerm == CATEGORY_PET_TYPE_VALUE } ?: return
        val filterList = rootCategory.subcategories?.let { subcategories ->
            ArrayList<SearchCategory2>().apply {
                // This entry is rebuilt on every change. Int.MAX_VALUE is just the id passed to
                // the constructor, and its name and search term come from the constants in
                // PetShowFeedFragment.
                val allPetsCategory = SearchCategory2(Int.MAX_VALUE).apply {
                    name = CATEGORY_NAME_ALL_PETS
                    searchTerm = CATEGORY_VALUE_ALL_PETS
                }
                // A selection made earlier is kept. Only a missing one defaults to all pets, so
                // the adapter starts with that entry highlighted.
                if (owner.viewModel.selectedCategory == null) {
                    owner.viewModel.selectedCategory = allPetsCategory
                }
                add(allPetsCategory)
                addAll(subcategories)
            }
        } ?: return
        // Default accent unless the current show uses a custom theme with its own main color
        val accentColor = owner.petShowStatusViewModel.petShowStatusLiveData.value?.current?.let {
            if (it.usingNewCustomTheme) {
                it.newTheme?.mainColor?.let { color -> Color.parseColor(color) }
            } else {
                null
            }
        } ?: ContextCompat.getColor(context, R.color.lightBlue)
        // The stored selection is handed to the new adapter so a rebuilt strip keeps the
        // highlighted filter. The click callback does nothing unless the fragment's context is an
        // AppCompatActivity.
        owner.filterAdapter = SearchFilterAdapter(filterList, highlightColor = accentColor, initialSelectedCategory = owner.viewModel.selectedCategory) { searchCategory ->
            (owner.context as? AppCompatActivity)?.let {
                AnalyticsUtils.trackCustomEvent("petshow_filter_${searchCategory.searchTerm.toFirebaseValidEventName()}")
                owner.viewModel.selectedCategory = searchCategory
                owner.viewModel.loadPetShowPostsByPetType(searchCategory.searchTerm)
                owner.observePosts()
            }
        }
        // filterViewManager is a lateinit set in the fragment's onViewCreated. LiveData delivers
        // only once the view lifecycle is started, which comes after that assignment.
        owner.requireView().findViewById<RecyclerView>(R.id.list_filters).run {
            layoutManager = owner.filterViewManager
            adapter = owner.filterAdapter
        }
        owner.requireView().findViewById<RecyclerView?>(R.id.list_filters)?.visible()
    }
}
