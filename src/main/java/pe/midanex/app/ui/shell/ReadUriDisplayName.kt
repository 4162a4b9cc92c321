/*
 * Looks up the user-visible file name of a content URI through the resolver, returning null rather
 * than failing.
 */
package pe.midanex.app.ui.shell

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal class ReadUriDisplayName(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    // Any failure while querying yields null instead of an exception.
    suspend operator fun invoke(): String? = runCatching {
        // Null also comes from a null cursor or no rows; index 0 is the only projected column,
        // DISPLAY_NAME.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()
}
