/*
 * Carries a status video's bytes, MIME type, pixel size and duration.
 */
package pe.midanex.app.util

data class PreparedStatusVideo(
    val bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val durationMs: Int
)
