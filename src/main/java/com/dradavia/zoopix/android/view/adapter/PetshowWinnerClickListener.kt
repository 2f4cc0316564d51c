/*
 * Forwards a tap on a pet show winner row to the adapter's onPetShowWinnerClickListener, with the
 * row's notification; when that callback is null, the tap does nothing.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import com.dradavia.zoopix.android.model.ZoopixNotification

internal class WinnerClick(private val viewHolder: NotificationsListAdapter.PetshowWinnerViewHolder,
                                          private val showHeader: Boolean,
                                          private val headerText: String,
                                          private val notification: ZoopixNotification) :
        View.OnClickListener {

    override fun onClick(view: View) {
        viewHolder.adapter.onPetShowWinnerClickListener?.invoke(notification)
    }
}
