/*
 * Uploads a picked logo: bytes are prepared on the IO dispatcher, the repository returns a key,
 * and the key and Uri reach the caller through callbacks.
 */
package pe.midanex.app.ui.shell

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pe.midanex.app.data.AuthRepository

internal suspend fun uploadLogo(
    repository: AuthRepository,
    context: Context,
    uri: Uri,
    setLogoKey: (String) -> Unit,
    setUploadingLogo: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setPendingLogoUri: (Uri?) -> Unit,
) {
    setUploadingLogo(true)
    setError(null)
    try {
        val bytes = withContext(Dispatchers.IO) { prepareLogoBytes(context, uri) }
        val key = repository.uploadBusinessImage(bytes)
        setLogoKey(key)
        setPendingLogoUri(uri)
    } catch (_: Throwable) {
        setError("No se pudo subir el logo")
    }
    // This line runs after either success or a caught failure, so the uploading flag is cleared in
    // both cases.
    setUploadingLogo(false)
}
