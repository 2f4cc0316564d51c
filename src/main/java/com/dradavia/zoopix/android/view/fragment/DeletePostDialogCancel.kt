package com.dradavia.zoopix.android.view.fragment

/**
 * Shared stateless handler. Choosing cancel needs no further action.
 */
internal object DeletePostDialogCancel : () -> Unit {
    override fun invoke() {
        // Here we do nothing.
    }
}
