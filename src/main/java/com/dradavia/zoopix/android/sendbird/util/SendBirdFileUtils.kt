package com.dradavia.zoopix.android.sendbird.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import java.io.File

object SendBirdFileUtils {

    /**
     * Saves a chat file under the given name in the app's downloads folder: a file on this device is
     * copied, one on the web is handed to the DownloadManager.
     */
    fun downloadFile(activity: FragmentActivity, url: String, name: String) {
        val uri = Uri.parse(url)

        if (uri.scheme == "http" || uri.scheme == "https") {
            val request = DownloadManager.Request(uri)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name)
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        } else {
            val target = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
            Thread {
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }.start()
        }
    }
}
