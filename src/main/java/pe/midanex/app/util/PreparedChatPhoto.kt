package pe.midanex.app.util

/**
 * A photo made ready to send: JPEG bytes and the size they decode to.
 */
data class PreparedChatPhoto(
    val bytes: ByteArray,
    val width: Int,
    val height: Int
)
