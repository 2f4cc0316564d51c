/*
 * Stands in for FFmpegAndroid's FFmpeg: the library runs its own ffmpeg binary, built for Android
 * devices only; here the host's ffmpeg (/usr/bin/ffmpeg, else `ffmpeg` on the PATH) runs the same
 * arguments in a background thread. Each line it prints goes to the handler's onProgress, then
 * onSuccess or onFailure (by its exit code, with all it printed) and onFinish, on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import java.io.File

class FFmpeg private constructor() {
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var process: Process? = null

    private fun binary(): File? = (listOf("/usr/bin") + System.getenv("PATH").orEmpty().split(File.pathSeparator))
        .map { File(it, "ffmpeg") }.firstOrNull { it.canExecute() }

    /** Finds the binary: onStart, onSuccess or onFailure, then onFinish. */
    fun loadBinary(handler: FFmpegLoadBinaryResponseHandler) {
        handler.onStart()
        if (binary() != null) handler.onSuccess() else handler.onFailure()
        handler.onFinish()
    }

    fun execute(cmd: Array<String>, handler: ExecuteBinaryResponseHandler) {
        if (process != null) throw FFmpegCommandAlreadyRunningException("FFmpeg command is already running")
        val p = ProcessBuilder(listOf(binary()!!.path) + cmd).redirectErrorStream(true).start()
        process = p
        p.outputStream.close()
        Thread {
            val output = StringBuilder()
            val line = StringBuilder()
            // ffmpeg ends its progress lines with '\r', the others with '\n'
            fun flush() {
                if (line.isNotBlank()) line.toString().let { main.post { handler.onProgress(it) }; output.appendLine(it) }
                line.setLength(0)
            }
            p.inputStream.reader().use { r -> generateSequence { r.read().takeIf { it >= 0 } }.forEach { c ->
                if (c == '\r'.code || c == '\n'.code) flush() else line.append(c.toChar())
            } }
            flush()
            val ok = p.waitFor() == 0
            process = null
            main.post {
                if (ok) handler.onSuccess(output.toString()) else handler.onFailure(output.toString())
                handler.onFinish()
            }
        }.start()
    }

    fun killRunningProcesses() {
        process?.destroy()
    }

    companion object {
        private val instance by lazy { FFmpeg() }

        @JvmStatic
        fun getInstance(context: Context): FFmpeg = instance
    }
}
