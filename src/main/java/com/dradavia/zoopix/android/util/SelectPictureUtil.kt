/*
 * Lets the user supply a picture from the camera or the gallery, or pick images and videos, with
 * each path guarded by a runtime permission request through Dexter. Each flow asks for one
 * permission and, once it is granted, builds an intent, checks that some activity can handle it,
 * then starts that activity for a result with one of the request codes below. A permanent denial
 * leads to a dialog that can open this app's settings page. The camera flow first creates an empty
 * file and keeps its path in currentPhotoPath, so the capture result has to be paired with that
 * shared field afterwards.
 */
package com.dradavia.zoopix.android.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SelectPictureUtil {
    /**
     * Request codes passed to startActivityForResult. The caller's result handler tells the flows
     * apart by these values, so they must stay distinct from each other and from any other codes
     * the same activity or fragment uses.
     */
    const val REQUEST_IMAGE_GET = 0
    const val REQUEST_IMAGE_CAPTURE = 1
    const val REQUEST_MEDIA_GET = 2

    /**
     * Used only when launching the app details settings screen after a permanent permission
     * denial.
     */
    const val REQUEST_OPEN_SETTINGS = 101

    /**
     * Absolute path of the file most recently made by createImageFile, and null until the first
     * camera attempt. It is set before the camera is launched, so it stays set even if the launch
     * is skipped or the capture is cancelled, and each new attempt overwrites it.
     */
    var currentPhotoPath: String? = null


    /**
     * Builds a name such as JPEG_yyyyMMdd_HHmmss_ followed by digits generated by createTempFile,
     * ending in .jpg, so two captures in the same second still get distinct files. Locale.US keeps
     * the timestamp digits ASCII on any device locale. Throws IOException if the file cannot be
     * created.
     */
    @Throws(IOException::class)
    private fun createImageFile(activity: Activity): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // This can be null when external storage is unavailable, and File.createTempFile then
        // falls back to the default temporary directory.
        val storageDir: File? = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Remember the path of the created file
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Shows the options from R.array.upload_avatar_options, where index 0 is the camera and 1 is
     * the gallery, and any other index does nothing. The fragment is used only for the isAdded
     * check, so results from this dialog always go to the activity's onActivityResult.
     */
    fun showUploadAvatarDialog(activity: Activity, fragment: Fragment? = null) {
        AlertDialogBuilderCustom(activity).apply {
            setItems(R.array.upload_avatar_options) { dialog, which ->
                when(which) {
                    0 -> {
                        // On a device with no camera at all, choosing this option silently does
                        // nothing.
                        if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                            Dexter.withActivity(activity)
                                .withPermission(Manifest.permission.CAMERA)
                                .withListener(object : BasePermissionListener() {
                                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        // Ensure that there's a camera activity to handle the intent
                                        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                                            // Create the File where the photo should go
                                            var photoFile: File? = null
                                            // A failure here is swallowed, and photoFile stays
                                            // null, so nothing is launched and the user gets no
                                            // message.
                                            try {
                                               photoFile = createImageFile(activity)
                                            } catch (ex: IOException) {
                                                // Error occurred while creating the File
                                            }
                                            // Continue only if the File was successfully created
                                            photoFile?.also {
                                                // The authority must match a FileProvider declared
                                                // for the app, and the file must lie under a path
                                                // that provider exposes, otherwise getUriForFile
                                                // throws.
                                                val photoURI: Uri = FileProvider.getUriForFile(
                                                    activity,
                                                    "com.dradavia.zoopix.android",
                                                    it
                                                )
                                                // The camera app writes the full-size image to this
                                                // content URI, which points to the file at
                                                // currentPhotoPath.
                                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                                // If a fragment was passed but is no longer
                                                // attached, the intent is silently not started.
                                                if (fragment != null) {
                                                    if (fragment.isAdded) {
                                                        activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                                                    }
                                                } else {
                                                    activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                                                }
                                            }
                                        }
                                    }

                                    // Only a permanent denial leads to the settings dialog. An
                                    // ordinary denial does nothing, so the next attempt will ask
                                    // for the permission again.
                                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                                        response?.let {
                                            if (it.isPermanentlyDenied) {
                                                showSettingsDialog(activity, fragment)
                                            }
                                        }
                                    }
                                })
                                .withErrorListener { error ->
                                    Toast.makeText(activity,
                                        activity.getString(R.string.error_occurred, error.toString()),
                                        Toast.LENGTH_SHORT).show()
                                }.check()
                        }
                    }
                    1 -> {
                        Dexter.withActivity(activity)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(object : BasePermissionListener() {
                                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                                    val getPictureIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                        type = "image/*"
                                    }
                                    // Ensure that there's a gallery activity to handle the intent
                                    if (getPictureIntent.resolveActivity(activity.packageManager) != null) {
                                        if (fragment != null) {
                                            if (fragment.isAdded) {
                                                activity.startActivityForResult(getPictureIntent, REQUEST_IMAGE_GET)
                                            }
                                        } else {
                                            activity.startActivityForResult(getPictureIntent, REQUEST_IMAGE_GET)
                                        }
                                    }
                                }

                                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                                    response?.let {
                                        if (it.isPermanentlyDenied) {
                                            showSettingsDialog(activity, fragment)
                                        }
                                    }
                                }
                            })
                            .withErrorListener { error ->
                                Toast.makeText(activity,
                                    activity.getString(R.string.error_occurred, error.toString()),
                                    Toast.LENGTH_SHORT).show()
                            }.check()
                    }
                }
            }
        }.create().show()
    }

    fun selectMediaFromGallery(activity: Activity, fragment: Fragment? = null) {
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : BasePermissionListener() {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    val getPictureIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                    // Ensure that there's a gallery activity to handle the intent
                    if (getPictureIntent.resolveActivity(activity.packageManager) != null) {
                        if (fragment != null) {
                            if (fragment.isAdded) {
                                fragment.startActivityForResult(getPictureIntent, REQUEST_MEDIA_GET)
                            }
                        } else {
                            activity.startActivityForResult(getPictureIntent, REQUEST_MEDIA_GET)
                        }
                    }
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    response?.let {
                        if (it.isPermanentlyDenied) {
                            showSettingsDialog(activity, fragment)
                        }
                    }
                }
            })
            .withErrorListener { error ->
                Toast.makeText(activity,
                    activity.getString(R.string.error_occurred, error.toString()),
                    Toast.LENGTH_SHORT).show()
            }.check()
    }

    /**
     * The positive button closes the dialog and then opens the app settings, and the negative
     * button only closes it. Either way, nothing is retried when the user comes back.
     */
    private fun showSettingsDialog(activity: Activity, fragment: Fragment? = null) {
        AlertDialogBuilderCustom(activity).apply {
            setTitle(activity.getString(R.string.settings_dialog_title))
            setMessage(activity.getString(R.string.settings_dialog_message))
            setPositiveButton(activity.getString(R.string.settings_dialog_positive_btn_title)) { dialog, which ->
                dialog.cancel()
                openSettings(activity, fragment)
            }
            setNegativeButton(activity.getString(R.string.cancel)) { dialog, which ->
                dialog.cancel()
            }
        }.show()
    }

    /**
     * The package: URI built from this app's package name selects this app's details page. The
     * result goes to the fragment when one is given, with no isAdded check here, and to the
     * activity otherwise.
     */
    private fun openSettings(activity: Activity, fragment: Fragment? = null) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_OPEN_SETTINGS)
        } else {
            activity.startActivityForResult(intent, REQUEST_OPEN_SETTINGS)
        }
    }
}
