/*
 * Opens the zootivity picker on click. When the search view model already holds zootivities, the
 * publish options are hidden and the list is shown with an adapter whose pick handler closes it
 * again. A click before any zootivities have loaded does nothing.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.view.adapter.ZootivityHashtagListAdapter

class ZootivitySearchClickListener(val fragment: PublishFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.searchViewModel.zootivitiesLiveData.value?.let { zootivities ->
            fragment.requireView().findViewById<LinearLayout>(R.id.publish_options_container)?.gone()
            // The handler gets this listener so it can reach the same fragment's views.
            val pickListener = ZootivityPickHandler(this)
            val adapter = ZootivityHashtagListAdapter(zootivities, pickListener)
            fragment.requireView().findViewById<RecyclerView>(R.id.zootivities_list)?.let {
                it.adapter = adapter
                // A new vertical layout manager is set on each click, together with a new adapter
                // over the current list.
                it.layoutManager = LinearLayoutManager(it.context)
                it.visible()
            }
        }
    }
}
