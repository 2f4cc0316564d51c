/*
 * Single-method callback that an implementer supplies for an expand event.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

interface ExpandOrCollapseListener {
    fun onExpand()
}
