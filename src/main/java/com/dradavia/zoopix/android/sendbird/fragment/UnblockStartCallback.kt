/*
 * Start callback for an unblock that shows the fragment's progress indicator when the parent
 * listener has a context.
 */
package com.dradavia.zoopix.android.sendbird.fragment

class UnblockStartCallback(private val parent: UnblockButtonClickListener): () -> Unit {
    override fun invoke() {
        // on unblock start
        val context = parent.context

        if (context != null) {
            parent.fragment.showProgress(true)
        }
    }
}
