/*
 * Streams a byte array as an OkHttp request body in 64 KiB chunks, calling the progress callback
 * after a chunk only when the whole percentage changes.
 */
package pe.midanex.app.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Adjunta los bytes crudos + progreso. */
internal class PutBytesRequestBody(
    private val mimeType: String,
    private val bytes: ByteArray,
    private val onProgress: ((Int) -> Unit)?
) : RequestBody() {
    override fun contentType(): MediaType? = mimeType.toMediaType()
    override fun contentLength(): Long = bytes.size.toLong()
    override fun writeTo(sink: BufferedSink) {
        var written = 0
        var lastPct = -1
        while (written < bytes.size) {
            // Example: 150000 bytes are written as 65536, 65536, then 18928.
            val chunk = minOf(64 * 1024, bytes.size - written)
            sink.write(bytes, written, chunk)
            written += chunk
            // Long arithmetic keeps written * 100 from overflowing Int on large arrays; 65536 of
            // 150000 gives 43.
            val pct = if (bytes.isEmpty()) 100 else (written * 100L / bytes.size).toInt()
            if (pct != lastPct) {
                lastPct = pct
                onProgress?.invoke(pct)
            }
        }
    }
}
