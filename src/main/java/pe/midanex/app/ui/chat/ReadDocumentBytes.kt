/*
 * Reads all bytes behind a content URI on the IO dispatcher, throwing IllegalStateException if no
 * stream opens.
 */
package pe.midanex.app.ui.chat

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readDocumentBytes(resolver: ContentResolver, uri: Uri): ByteArray {
    return withContext(Dispatchers.IO) {
        checkNotNull(resolver.openInputStream(uri)) {
            "No se pudo leer el documento"
        }.use { it.readBytes() }
    }
}
