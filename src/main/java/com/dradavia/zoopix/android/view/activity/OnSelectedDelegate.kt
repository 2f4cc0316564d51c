/*
 * Declares a single onSelected callback for objects that react to being selected.
 */
package com.dradavia.zoopix.android.view.activity

interface OnSelectedDelegate {
    fun onSelected()
}
