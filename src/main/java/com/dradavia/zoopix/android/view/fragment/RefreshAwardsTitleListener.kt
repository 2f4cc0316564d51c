/*
 * Callback contract for passing an awards counter value to a listener.
 */
package com.dradavia.zoopix.android.view.fragment

interface RefreshAwardsTitleListener {
    fun refreshAwardsCounter(counter: Int)
}
