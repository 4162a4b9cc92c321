/*
 * Downloads an image from a URL and opens the document picker with a timestamped .jpg name. Any
 * failure drops the held bytes and shows photoSaveError.
 */
package pe.midanex.app.ui.chat

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Descarga la imagen y abre el selector de destino para guardarla.
internal suspend fun saveImage(
    url: String,
    saveImageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onNotice: (String) -> Unit,
    photoSaveError: String,
    pendingSaveBytes: MutableState<ByteArray?>,
) {
    try {
        val bytes = downloadImageBytes(url)
        // The launcher takes only the file name, so the bytes are held in this state.
        pendingSaveBytes.value = bytes
        saveImageLauncher.launch("maki_${System.currentTimeMillis()}.jpg")
    } catch (e: Exception) {
        pendingSaveBytes.value = null
        onNotice(photoSaveError)
    }
}
