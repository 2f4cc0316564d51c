/*
 * Handles a tap while storage permission is denied. While Android still allows a rationale, the
 * fragment requests the permission again; otherwise a dialog offers to open the app's system
 * settings page.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dradavia.zoopix.android.R

internal class PermissionDeniedClickListener(private val fragment: GalleryFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        when {
            // This returns true only after an earlier denial that didn't block further requests;
            // every other case goes to the settings dialog.
            fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ->
                fragment.checkPermissions()
            else -> {
                // The permission can no longer be requested, so point the user to the app settings
                fragment.context?.let { context ->
                    AlertDialog.Builder(context)
                        .setMessage(R.string.open_settings_to_enable_storage)
                        .setPositiveButton(R.string.action_settings) { _, _ ->
                            val intent = Intent(
                                ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task
                            // rather than on this app's back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // The flag is set before startActivity, so it is already true when the
                            // fragment goes to the background.
                            fragment.openedSettings = true
                            fragment.startActivity(intent)
                        }.create().show()
                }
            }
        }
    }
}
