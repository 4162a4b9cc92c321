package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri

/** Prepara un video recien grabado y lo retorna listo para subir. */
private suspend fun prepareCapturedVideo(context: Context, uri: Uri): PreparedVideo {
    // This delegates entirely to prepareVideo and adds no capture-specific handling.
    return prepareVideo(context, uri)
}
