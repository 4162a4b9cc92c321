/*
 * Holds queued upload bytes with clientMsgId; width, height and durationMs default to zero.
 */
package pe.midanex.app.ui.chat

internal data class PendingUpload(
    val kind: String,
    val bytes: ByteArray,
    val clientMsgId: String,
    val mimeType: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Int = 0
)
