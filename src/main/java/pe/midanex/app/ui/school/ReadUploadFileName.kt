/*
 * Fetches a URI's display name from its provider, or null when no cursor or row comes back.
 */
package pe.midanex.app.ui.school

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal suspend fun readUploadFileName(resolver: ContentResolver, uri: Uri): String? {
    // Any failure while querying the provider yields no name.
    return runCatching {
        // Index 0 is DISPLAY_NAME, the only projected column.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
}
