/*
 * Reads a video from a content Uri fully into memory, picks a MIME type, and rejects empty or
 * oversized data. It then reads width, height and duration with MediaMetadataRetriever and rejects
 * clips outside the duration limit. The retriever is released whether or not these checks pass.
 */
package pe.midanex.app.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

object VideoPrep {
    // Límite de 25 MB.
    private const val MAX_BYTES = 25L * 1024L * 1024L
    /**
     * A clip of exactly 60,000 ms still passes, since only longer ones are rejected.
     */
    private const val MAX_DURATION_MS = 60_000

    fun prepareStatus(context: Context, uri: Uri): PreparedStatusVideo {
        val resolver = context.contentResolver
        val mime = resolver.getType(uri)?.lowercase().orEmpty()
        val allowed = setOf("video/mp4", "video/3gpp", "video/webm")
        // A missing or unlisted type falls back to video/mp4, so video/quicktime becomes
        // video/mp4.
        val mimeType = if (mime in allowed) mime else "video/mp4"

        val bytes = resolver.openInputStream(uri)?.use { readAtMost(it, MAX_BYTES) }
            ?: throw IllegalStateException("No se pudo leer el video")
        if (bytes.isEmpty()) throw IllegalStateException("El video está vacío")
        // Rejects anything over 26,214,400 bytes.
        if (bytes.size > MAX_BYTES) throw IllegalStateException("El video supera los 25 MB")

        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // A missing or non-numeric width or height becomes 0 instead of failing.
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            val d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
            // A missing duration also ends up as 0 and is rejected here.
            if (d <= 0 || d > MAX_DURATION_MS) throw IllegalStateException("El video debe durar entre 1 y 60 segundos")
            return PreparedStatusVideo(bytes, mimeType, w, h, d)
        } finally {
            // Los fallos al liberar se ignoran.
            runCatching { mmr.release() }
        }
    }
}
