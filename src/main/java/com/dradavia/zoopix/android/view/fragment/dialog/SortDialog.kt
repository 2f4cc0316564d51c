/*
 * Shows a dialog listing four sort orders, marks the current one as selected, and reports the
 * order the user picks through SortListener before closing. Callers set selectedSortOrder and
 * sortListener before the dialog is built, because onCreateDialog reads them at that point. The
 * selected flags live on shared top-level SortOrder objects, so each build rewrites the flag on
 * every item.
 */
package com.dradavia.zoopix.android.view.fragment.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.SortOrder
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.adapter.SortListAdapter

import kotlinx.android.synthetic.main.dialog_sort.view.*

val SORT_ORDER_NEWEST_TO_OLDEST = SortOrder(
    "Newest to Oldest",
    "most_recent",
    false
)
val SORT_ORDER_OLDEST_TO_NEWEST = SortOrder(
    "Oldest to Newest",
    "oldest",
    false
)
val SORT_ORDER_LICKS_DESCENDING = SortOrder(
    "# of Licks - High to Low",
    "most_licked",
    false
)
val SORT_ORDER_LICKS_ASCENDING = SortOrder(
    "# of Licks - Low to High",
    "less_licked",
    false
)

/**
 * These same instances are handed to every SortDialog's adapter, so selected flags set by one
 * dialog stay in place until the next onCreateDialog resets them.
 */
val sortItems = arrayListOf(
    SORT_ORDER_NEWEST_TO_OLDEST,
    SORT_ORDER_OLDEST_TO_NEWEST,
    SORT_ORDER_LICKS_DESCENDING,
    SORT_ORDER_LICKS_ASCENDING
)

class SortDialog : BaseDialogFragment() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var sortAdapter: SortListAdapter

    // Compared with the items by value rather than by identity, so any SortOrder with value
    // "oldest" marks SORT_ORDER_OLDEST_TO_NEWEST as selected.
    var selectedSortOrder: SortOrder ?= null
    var sortListener: SortListener ?= null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        checkNotNull(activity) { "Activity cannot be null" }

        val builder = AlertDialogBuilderCustom(activity)
        val inflater = LayoutInflater.from(activity)
        val mainView = inflater.inflate(R.layout.dialog_sort, null)

        // Select current sort
        selectedSortOrder?.let { sortOrder ->
            sortItems.forEach {
                // A value that matches no item leaves every item unselected.
                it.selected = it.value == sortOrder.value
            }
        } ?: run {
            // With no current order, clear flags left by an earlier dialog before defaulting to
            // newest first.
            sortItems.forEach {
                it.selected = false
            }
            SORT_ORDER_NEWEST_TO_OLDEST.selected = true
        }

        // Init list adapter
        sortAdapter = SortListAdapter(sortItems) { item ->
            AnalyticsUtils.trackCustomEvent("sort_by_${item.value}")

            // The listener is optional: when it is unset, the choice is only tracked and the
            // dialog still closes.
            sortListener?.onSort(item)

            dismiss()
        }

        // Init RV manager
        viewManager = LinearLayoutManager(activity)

        // Init RV
        mainView.list_sort.apply {
            adapter = sortAdapter
            layoutManager = viewManager
        }

        builder.setView(mainView)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Counts each show call, separately from the per-choice event sent when an item is picked.
        AnalyticsUtils.trackCustomEvent("sort_dialog")

        super.show(manager, tag)
    }

    interface SortListener {
        fun onSort(sortItem: SortOrder)
    }
}
