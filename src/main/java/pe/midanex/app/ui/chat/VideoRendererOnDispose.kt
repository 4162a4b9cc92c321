/*
 * On disposal, detaches the renderer from the track and then releases it. Each step is wrapped on
 * its own, so release still runs if removing the renderer throws.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack

/** Detaches and releases a [SurfaceViewRenderer] when its containing composable disposes. */
class VideoRendererOnDispose(
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { track.removeRenderer(renderer) }
        runCatching { renderer.release() }
    }
}
