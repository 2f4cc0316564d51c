/* Stands in for FFmpegAndroid's exception (see FFmpeg.kt): execute while a command still runs. */
package com.github.hiteshsondhi88.libffmpeg.exceptions

class FFmpegCommandAlreadyRunningException(message: String) : Exception(message)
