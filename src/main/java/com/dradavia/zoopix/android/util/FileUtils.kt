package com.dradavia.zoopix.android.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Names and types of local media files and of the content Uris the pickers return.
 * Extensions are returned with their leading dot (".mp4").
 */
object FileUtils {

    /**
     * The extension of the file or content the Uri points at, from its mime type when the
     * resolver knows it, else from the Uri's path; null when neither gives one.
     */
    fun getFileExtension(context: Context, uri: Uri): String? {
        val fromMimeType = getMimeType(uri, context)?.let {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
        }
        return if (fromMimeType.isNullOrEmpty()) getExtension(uri.path) else ".$fromMimeType"
    }

    /**
     * The part of the path's last segment from its last dot on, or null when it has none.
     */
    fun getExtension(path: String?): String? {
        val name = path?.substringAfterLast('/') ?: return null
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot) else null
    }

    /**
     * A content Uri's type as its provider reports it; for other Uris, the type of the path's
     * extension. Null when unknown.
     */
    fun getMimeType(uri: Uri, context: Context): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return context.contentResolver.getType(uri)
        }
        val extension = getExtension(uri.path)?.substring(1)?.toLowerCase() ?: return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * Deletes the file if it exists; true when it is gone afterwards.
     */
    fun deleteFile(context: Context, file: File): Boolean {
        return !file.exists() || file.delete()
    }
}
