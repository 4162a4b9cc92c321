/*
 * Writes image bytes to a content URI on the IO dispatcher, then reports the caller's success or
 * error text.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImage(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    photoSaved: String,
    photoSaveError: String,
    onNotice: (String) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) {
            writeImageBytes(context, uri, photoSaveError, bytes)
        }
        onNotice(photoSaved)
    } catch (_: Exception) {
        // Any exception, including no output stream, yields the error notice.
        onNotice(photoSaveError)
    }
}
