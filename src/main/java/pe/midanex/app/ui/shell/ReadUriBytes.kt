/*
 * Reads the whole content behind a URI into memory.
 */
package pe.midanex.app.ui.shell

import android.content.ContentResolver
import android.net.Uri

internal class ReadUriBytes(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    /**
     * Null when the resolver returns no stream; use closes the stream.
     */
    suspend operator fun invoke(): ByteArray? =
        resolver.openInputStream(uri)?.use { it.readBytes() }
}
