/*
 * Writes the bytes to the given cache file, replacing its contents.
 */
package pe.midanex.app.ui.chat

import java.io.File

internal fun writeShareFile(cacheFile: File, bytes: ByteArray) {
    cacheFile.writeBytes(bytes)
}
