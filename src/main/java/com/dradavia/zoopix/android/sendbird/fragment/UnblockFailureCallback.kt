/*
 * Failure callback for an unblock: it hides the fragment's progress and shows an error toast,
 * doing nothing when the parent listener has no context.
 */
package com.dradavia.zoopix.android.sendbird.fragment

import android.widget.Toast
import com.dradavia.zoopix.android.R

class UnblockFailureCallback(private val parent: UnblockButtonClickListener): () -> Unit {
    override fun invoke() {
        // on unblock failure
        val context = parent.context

        if (context != null) {
            parent.fragment.showProgress(false)
            Toast.makeText(context, R.string.user_unblocked_error, Toast.LENGTH_LONG).show()
        }
    }
}
