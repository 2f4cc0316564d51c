/*
 * Wraps another OkHttp RequestBody, passing through its content type and length, and reports
 * upload percentage as it writes. Each writeTo call builds a fresh CountingSink, so a repeated
 * write restarts the count at zero.
 */
package com.dradavia.zoopix.android.network.api.request

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink
import java.io.IOException

@Suppress("unused")
class ProgressRequestBody(
        val delegate: RequestBody,
        val listener: UploadCallbacks
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink)
        val bufferedSink = Okio.buffer(countingSink)
        delegate.writeTo(bufferedSink)
        // Flushing sends bytes still held in the Okio buffer through the counter before writeTo
        // returns.
        bufferedSink.flush()
    }

    override fun contentLength(): Long {
        try {
            return delegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return -1
    }

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
    }

    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {

        private var bytesWritten: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)

            bytesWritten += byteCount
            // Reads the outer body's length again on each write, and a length of -1 or 0 skips
            // reporting. For example, 250 of 1000 bytes gives 25.
            if (contentLength() > 0) {
                listener.onProgressUpdate((100 * bytesWritten / contentLength()).toInt())
            }
        }
    }
}
