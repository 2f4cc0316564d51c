/*
 * Swaps a RecyclerView's visibility with emptyView's according to whether the adapter has items.
 * setAdapter moves one observer from the old adapter to the new one, and every data notification
 * from the current adapter reruns checkIfEmpty. Visibility therefore changes only when the adapter
 * notifies or checkIfEmpty is called directly.
 */
package com.dradavia.zoopix.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible

/**
 * RecyclerView that shows [emptyView] instead of itself while the adapter is missing or has no items.
 */
class EmptyRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The JVM setter is renamed so the explicit setEmptyView below does not clash with it.
     */
    @set:JvmName("emptyViewValue")
    var emptyView: View? = null

    fun setEmptyView(emptyView: View?) {
        this.emptyView = emptyView
    }

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() {
            checkIfEmpty()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            checkIfEmpty()
        }
    }

    internal fun checkIfEmpty() {
        // A null adapter counts as empty, so emptyView shows while no adapter is set.
        if (getAdapter() == null || getAdapter()?.itemCount == 0) {
            emptyView?.visible()
            gone()
        } else {
            emptyView?.gone()
            visible()
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()

        // Unregistering keeps notifications from a replaced adapter out of the visibility check.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer)
        }

        super.setAdapter(adapter)

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer)
        }
    }
}
