/*
 * Reads a picked image's bytes on the IO dispatcher, uploads them through the repository, then
 * hands the returned key and the URI, or an error message, to the caller's setters.
 */
package pe.midanex.app.ui.shell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.midanex.app.data.AuthRepository

internal suspend fun uploadProductPhoto(
    repository: AuthRepository,
    uri: Uri,
    context: Context,
    setProductPhotoKey: (String) -> Unit,
    setProductPhotoUri: (Uri?) -> Unit,
    setError: (String?) -> Unit,
) {
    // Clears any earlier error first, so a retry that succeeds leaves no old message behind.
    setError(null)
    runCatching {
        val bytes = withContext(Dispatchers.IO) { uri.readBytes(context) }
        val key = repository.uploadBusinessImage(bytes)
        // Both setters run only after the upload returns, so a failed read or upload leaves the
        // previous key and URI unchanged.
        setProductPhotoKey(key)
        setProductPhotoUri(uri)
    }.onFailure { setError("No se pudo subir la foto del producto") }
}
