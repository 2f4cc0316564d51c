/* Stands in for FFmpegAndroid's command handler (see FFmpeg.kt): each callback does nothing until overridden. */
package com.github.hiteshsondhi88.libffmpeg

open class ExecuteBinaryResponseHandler {
    open fun onProgress(message: String?) {}
    open fun onSuccess(message: String?) {}
    open fun onFailure(message: String?) {}
    open fun onFinish() {}
}
