/*
 * Paired callbacks for switching a view pager off and back on.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

interface ViewPagerListener {
    fun disableViewPager()
    fun enableViewPager()
}
