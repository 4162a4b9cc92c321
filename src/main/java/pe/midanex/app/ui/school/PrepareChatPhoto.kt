package pe.midanex.app.ui.school

import android.content.Context
import android.net.Uri
import pe.midanex.app.util.ImagePrep
import pe.midanex.app.util.PreparedChatPhoto

/** Prepara la imagen elegida en [uri] como comprobante. */
internal suspend fun prepareChatPhoto(context: Context, uri: Uri): PreparedChatPhoto {
    // Any failure from ImagePrep.prepareChat propagates to the caller.
    return ImagePrep.prepareChat(context, uri)
}
