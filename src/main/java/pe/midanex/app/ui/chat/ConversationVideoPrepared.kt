/*
 * Private wrapper passing a picked video URI straight to prepareVideo.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri

private suspend fun prepareVideoPick(context: Context, uri: Uri): PreparedVideo {
    return prepareVideo(context, uri)
}
