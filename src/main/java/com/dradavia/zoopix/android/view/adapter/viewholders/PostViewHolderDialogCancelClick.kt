/*
 * Dialog button listener that does nothing, so pressing it only dismisses the dialog.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.content.DialogInterface

internal object PostViewHolderDialogCancelClick : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
