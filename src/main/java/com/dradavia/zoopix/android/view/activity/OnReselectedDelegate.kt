/*
 * Declares a single onReselected callback for objects that react to reselection.
 */
package com.dradavia.zoopix.android.view.activity

interface OnReselectedDelegate {
    fun onReselected()
}
