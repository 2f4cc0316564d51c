package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View

/**
 * Utility which calls a lambda instead of asking for an explicit implementation of clicking on a view.
 *
 * View.OnClickListener is a SAM.
 */
class ViewClickListener constructor(val function: (View) -> Unit) : View.OnClickListener {
  /**
   * Passes the clicked view to the lambda.
   */
  override fun onClick(view: View) {
    function.invoke(view)
  }
}
