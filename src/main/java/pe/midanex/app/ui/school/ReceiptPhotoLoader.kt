/*
 * Reads a receipt photo on the IO dispatcher and reports the outcome through Compose state holders
 * that the caller supplies and observes.
 */
package pe.midanex.app.ui.school

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadReceiptPhoto(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    receiptBytes: MutableState<ByteArray?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val photo = withContext(Dispatchers.IO) { prepareChatPhoto(context, uri) }
        receiptBytes.value = photo.bytes
        notice.value = "Foto del comprobante lista para adjuntar."
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo leer la foto"
    } finally {
        // Runs on success or failure, so busy never stays set after an error.
        busy.value = false
    }
}
