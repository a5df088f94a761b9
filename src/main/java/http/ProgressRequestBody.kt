/*
 * Wraps an OkHttp request body so its bytes pass through a counting sink as they are written; each
 * write adds to a running total and reports the percentage only when it changes.
 */
package http

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends the delegate body and tells the listener when the upload starts, how far it got (percent)
 * and when it is finished.
 */
class ProgressRequestBody(private val delegate: RequestBody, private val listener: Listener) : RequestBody() {
    interface Listener {
        fun onUploadStarted()
        fun onUploadFinished()
        fun onProgress(percent: Int)
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        listener.onUploadStarted()
        var written = 0L
        var lastPercent = -1
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // With unknown length (-1) or an empty body, percent stays 0; for example, 250 of
                // 1000 bytes gives 25.
                val percent = if (total > 0) (written * 100 / total).toInt() else 0
                if (percent != lastPercent) {
                    lastPercent = percent
                    listener.onProgress(percent)
                }
            }
        }
        // The buffer sits over the counting sink, so progress counts bytes passed downstream;
        // flush sends the tail before the finish call.
        val buffered = counting.buffer()
        delegate.writeTo(buffered)
        buffered.flush()
        listener.onUploadFinished()
    }
}
