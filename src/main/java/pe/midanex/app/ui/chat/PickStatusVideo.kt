/*
 * Follows the photo picker's flow but for video: it prepares the clip on the IO dispatcher, stores
 * its bytes, MIME type, size and duration, and clears the photo selection, reusing the photo busy
 * and error flags.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickStatusVideo(
    uri: Uri,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<String?>,
    context: Context,
    videoUri: MutableState<Uri?>,
    videoBytes: MutableState<ByteArray?>,
    videoMime: MutableState<String>,
    videoWidth: MutableIntState,
    videoHeight: MutableIntState,
    videoDurationMs: MutableIntState,
    photoUri: MutableState<Uri?>,
    photoBytes: MutableState<ByteArray?>,
) {
    photoBusy.value = true
    photoError.value = null
    try {
        // Preparation runs on Dispatchers.IO, and the state writes after it resume on the caller's
        // context.
        val prepared = withContext(Dispatchers.IO) {
            prepareStatusVideo(context, uri)
        }
        videoUri.value = uri
        videoBytes.value = prepared.bytes
        videoMime.value = prepared.mimeType
        videoWidth.intValue = prepared.width
        videoHeight.intValue = prepared.height
        videoDurationMs.intValue = prepared.durationMs
        // A picked video replaces any selected photo.
        photoUri.value = null
        photoBytes.value = null
    } catch (e: Exception) {
        photoError.value = e.message ?: "No se pudo preparar el video"
    } finally {
        // Reset in finally, so the shared busy flag drops even when preparation throws; on failure
        // neither video nor photo fields are touched.
        photoBusy.value = false
    }
}
