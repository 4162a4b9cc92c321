/*
 * Hands a picked image URI to ImagePrep.prepareChat and returns its prepared photo unchanged.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri
import pe.midanex.app.util.ImagePrep
import pe.midanex.app.util.PreparedChatPhoto

internal suspend fun preparePhotoForChat(context: Context, uri: Uri): PreparedChatPhoto {
    return ImagePrep.prepareChat(context, uri)
}
