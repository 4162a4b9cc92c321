/*
 * Puts a LiveKit video track on screen: the room sets up one renderer, which is released when it
 * leaves composition, and the current track is attached to it for as long as that track stays.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/** Shows [track] in a LiveKit renderer; with no track the renderer stays blank. */
@Composable
fun CallVideo(track: VideoTrack?, room: Room, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on room, so a new room gets a new renderer, and the old one is released by the effect
    // keyed on the renderer.
    val renderer = remember(room) { SurfaceViewRenderer(context).also { room.initVideoRenderer(it) } }
    DisposableEffect(renderer) {
        onDispose { renderer.release() }
    }
    AndroidView(factory = { renderer }, modifier = modifier)
    if (track != null) {
        DisposableEffect(track, renderer) {
            track.addRenderer(renderer)
            VideoRendererOnDispose(this, track, renderer)
        }
    }
}
