/*
 * Loads a picked image into Compose state for a status post: it sets the busy flag, prepares the
 * image on the IO dispatcher, then stores the URI, bytes and pixel size, or the exception's
 * message on failure.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.util.ImagePrep
import pe.midanex.app.util.PreparedChatPhoto

internal suspend fun pickStatusPhoto(
    uri: Uri,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<String?>,
    context: Context,
    photoUri: MutableState<Uri?>,
    photoBytes: MutableState<ByteArray?>,
    photoWidth: MutableIntState,
    photoHeight: MutableIntState,
) {
    photoBusy.value = true
    photoError.value = null
    try {
        val prepared = withContext(Dispatchers.IO) {
            prepareStatusPhoto(context, uri)
        }
        // These fields change only after preparation succeeds, so a failed pick keeps the previous
        // selection.
        photoUri.value = uri
        photoBytes.value = prepared.bytes
        photoWidth.intValue = prepared.width
        photoHeight.intValue = prepared.height
    } catch (e: Exception) {
        photoError.value = e.message ?: "No se pudo preparar la foto"
    } finally {
        // The finally block clears the busy flag whether preparation returns or throws.
        photoBusy.value = false
    }
}

/** A status photo is prepared like a chat photo (ImagePrep: JPEG, longest side 1600 px). */
internal fun prepareStatusPhoto(context: Context, uri: Uri): PreparedChatPhoto = ImagePrep.prepareChat(context, uri)
