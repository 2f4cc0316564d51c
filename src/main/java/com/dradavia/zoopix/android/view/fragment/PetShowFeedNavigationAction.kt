package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.dradavia.zoopix.android.model.PetShowStatus
import com.dradavia.zoopix.android.util.NavigatorUtils

/**
 * Navigates to the pet show feed when the context is an activity.
 */
internal class PetShowFeedNavigationAction (
    private val context: Context?,
    private val observer: PetShowStatusObserver,
    private val status: PetShowStatus
) : () -> Unit {
    /**
     * Navigation needs an activity. A null context or one that is not an AppCompatActivity makes
     * this a no-op.
     */
    override fun invoke() {
        (this.context as? AppCompatActivity)?.let {
            NavigatorUtils.navigateToPetShowFeed(it, true)
        }
    }
}
