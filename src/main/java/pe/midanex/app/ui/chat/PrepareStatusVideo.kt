/*
 * Thin wrapper that hands status-video preparation to VideoPrep.prepareStatus and returns its
 * result unchanged.
 */
package pe.midanex.app.ui.chat

import android.content.Context
import android.net.Uri
import pe.midanex.app.util.PreparedStatusVideo
import pe.midanex.app.util.VideoPrep

internal fun prepareStatusVideo(context: Context, uri: Uri): PreparedStatusVideo {
    return VideoPrep.prepareStatus(context, uri)
}
