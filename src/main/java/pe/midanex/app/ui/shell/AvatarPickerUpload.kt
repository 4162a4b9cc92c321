package pe.midanex.app.ui.shell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.util.ImagePrep

/**
 * Prepara la foto elegida en IO (fuera del Main), la sube y guarda la URL
 * devuelta. Un error queda como mensaje (o [photoError] si no trae texto);
 * el spinner se apaga siempre en el `finally`.
 */
internal suspend fun uploadAvatarPicked(
    context: Context,
    uri: Uri,
    onUploadAvatar: suspend (ByteArray) -> String,
    photoError: String,
    avatarBusy: MutableState<Boolean>,
    avatarError: MutableState<String?>,
    avatarUrl: MutableState<String?>
) {
    avatarBusy.value = true
    // Clears any earlier message so a stale error never shows during a new attempt.
    avatarError.value = null
    try {
        val bytes = withContext(Dispatchers.IO) {
            ImagePrep.prepareAvatar(context, uri)
        }
        // Reached only when preparing and uploading both succeed; on failure the previous URL
        // stays.
        avatarUrl.value = onUploadAvatar(bytes)
    } catch (e: Exception) {
        avatarError.value = e.message ?: photoError
    } finally {
        avatarBusy.value = false
    }
}
