/*
 * Carries video bytes, MIME type, dimensions and durationMs; equality compares bytes by reference.
 */
package pe.midanex.app.ui.chat

internal data class PreparedVideo(
    val bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val durationMs: Int
)
