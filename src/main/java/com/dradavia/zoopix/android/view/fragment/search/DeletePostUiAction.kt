/*
 * After a successful deletion, invalidates the data source of the runner's fragment so posts
 * reload, then tells both the list and grid adapters that their data changed.
 */
package com.dradavia.zoopix.android.view.fragment.search

internal class DeletePostUiAction(private val background: DeletePostBackgroundAction) :
        (ExploreFilterFragment) -> Unit {
    override fun invoke(it: ExploreFilterFragment) {
        val fragment = background.runner.fragment

        fragment.viewModel.invalidateDataSource()
        fragment.listViewAdapter?.notifyDataSetChanged()
        fragment.gridViewAdapter.notifyDataSetChanged()
    }
}
