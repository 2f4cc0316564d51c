/* Stands in for FFmpegAndroid's binary-load handler (see FFmpeg.kt). */
package com.github.hiteshsondhi88.libffmpeg

interface FFmpegLoadBinaryResponseHandler {
    fun onStart()
    fun onSuccess()
    fun onFailure()
    fun onFinish()
}
