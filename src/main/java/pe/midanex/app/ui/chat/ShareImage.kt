/*
 * Downloads an image, saves it to the app cache and opens the system share chooser for it through
 * a FileProvider content URI. Any exception along the way is reported through onNotice with
 * photoShareError instead of propagating.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareImage(
    url: String,
    context: Context,
    photoShareTitle: String,
    onNotice: (String) -> Unit,
    photoShareError: String
) {
    try {
        val bytes = downloadImageBytes(url)
        val directory = File(context.cacheDir, "shared-images").apply { mkdirs() }
        // The fixed name means each share overwrites the previously cached image.
        val file = File(directory, "maki.jpg")
        withContext(Dispatchers.IO) {
            file.writeBytes(bytes)
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, photoShareTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        onNotice(photoShareError)
    }
}
