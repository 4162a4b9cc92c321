/*
 * Replaces the source file's contents with the given bytes on the IO dispatcher.
 */
package pe.midanex.app.ui.chat

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeSourceBytes(source: File, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
        source.writeBytes(bytes)
    }
}
