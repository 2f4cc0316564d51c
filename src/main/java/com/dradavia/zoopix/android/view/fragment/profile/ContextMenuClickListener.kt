/*
 * Opens the clicked view's context menu whenever that view is tapped.
 */
package com.dradavia.zoopix.android.view.fragment.profile

import android.view.View

internal object ContextMenuClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        view.showContextMenu()
    }
}
