/*
 * Reads all bytes behind a content URI; gives null when no stream opens.
 */
package pe.midanex.app.ui.school

import android.content.ContentResolver
import android.net.Uri

internal suspend fun readUploadBytes(resolver: ContentResolver, uri: Uri): ByteArray? {
    resolver.openInputStream(uri)?.use { return it.readBytes() }
    return null
}
