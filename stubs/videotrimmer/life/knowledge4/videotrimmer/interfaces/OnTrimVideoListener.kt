/*
 * Stands in for k4l-video-trimmer's OnTrimVideoListener (life.knowledge4.videotrimmer.interfaces):
 * what K4LVideoTrimmer reports while it trims.
 */
package life.knowledge4.videotrimmer.interfaces

import android.net.Uri

interface OnTrimVideoListener {
    fun onTrimStarted()

    /** The trimmed file. */
    fun getResult(uri: Uri?)

    /** A running trim was stopped (the trimmer was destroyed). */
    fun cancelAction()

    fun onError(message: String?)
}
