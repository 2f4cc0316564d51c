/*
 * Receives the zootivity list for the explore-filter fragment and swaps the post grid for the
 * zootivity list. On each non-null emission it stops the refresh spinner, copies the items into
 * the current category's subcategories, builds the filters from them and attaches a fresh
 * ZTListAdapter whose clicks go through ZootivityCategoryClickAction. A null emission changes
 * nothing.
 */
package com.dradavia.zoopix.android.view.fragment.search

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory2
import com.dradavia.zoopix.android.view.adapter.ZTListAdapter
import im.ene.toro.widget.Container

internal class ZootivitiesObserver(
        val fragment: ExploreFilterFragment) : Observer<List<SearchCategory2>> {

    override fun onChanged(list: List<SearchCategory2>?) {
        if (list != null) {
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_search).apply {
                isRefreshing = false
            }

            // A new list replaces the old subcategories instead of being appended to, so repeated
            // emissions do not duplicate entries. Nothing is stored when category is null.
            fragment.category?.subcategories = ArrayList()
            fragment.category?.subcategories?.addAll(list)

            fragment.setupFilters(list)
            fragment.zootivityListAdapter = ZTListAdapter(list, ZootivityCategoryClickAction(this), fragment.contentName)

            fragment.requireView().findViewById<RecyclerView>(R.id.list_zootivities)?.apply {
                layoutManager = fragment.listViewManager
                adapter = fragment.zootivityListAdapter
                visible()
            }

            fragment.requireView().findViewById<Container>(R.id.list_search)?.apply {
                gone()
            }
        }
    }
}
