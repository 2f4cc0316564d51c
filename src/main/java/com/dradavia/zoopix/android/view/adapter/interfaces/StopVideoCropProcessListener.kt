/*
 * Single-method callback an implementer supplies to stop a video crop.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

interface StopVideoCropProcessListener {
    fun stopVideoCrop()
}
