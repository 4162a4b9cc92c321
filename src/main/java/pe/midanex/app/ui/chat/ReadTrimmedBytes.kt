/*
 * Reads a whole file's bytes on the IO dispatcher, off the caller's thread.
 */
package pe.midanex.app.ui.chat

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readTrimmedBytes(target: File): ByteArray = withContext(Dispatchers.IO) {
    target.readBytes()
}
