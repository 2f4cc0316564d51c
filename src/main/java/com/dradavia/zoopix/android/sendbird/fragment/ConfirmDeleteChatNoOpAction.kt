/*
 * Zero-argument action that does nothing when invoked, for places that require a callback.
 */
package com.dradavia.zoopix.android.sendbird.fragment

object ConfirmDeleteChatNoOpAction: () -> Unit {
    override fun invoke() {

    }
}
