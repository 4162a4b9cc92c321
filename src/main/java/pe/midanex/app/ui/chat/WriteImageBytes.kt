/*
 * Writes bytes to a content URI and throws with the given error text if no stream opens; use
 * closes the stream.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri

internal fun writeImageBytes(
    context: Context,
    uri: Uri,
    photoSaveError: String,
    bytes: ByteArray,
) {
    val stream = context.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException(photoSaveError)
    stream.use { it.write(bytes) }
}
