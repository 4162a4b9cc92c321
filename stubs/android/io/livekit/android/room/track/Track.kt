// Stand-in for the LiveKit Android SDK's tracks (see io.livekit.android.LiveKit): tracks and publications that carry
// only their source and muted state; no media.
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, UNKNOWN }
}

class AudioTrack(name: String) : Track(name)

class VideoTrack(name: String) : Track(name) {
    private val renderers = mutableSetOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        renderers -= renderer
    }
}

class TrackPublication(val track: Track?, val source: Track.Source, muted: Boolean = false) {
    @Volatile
    var muted: Boolean = muted
        internal set
}
