/*
 * Declares a single callback for asking a component to check permissions.
 */
package com.dradavia.zoopix.android.view.fragment

interface CheckPermissionsListener {
    fun checkPermissions()
}
