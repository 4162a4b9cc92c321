// Stand-in for the LiveKit Android SDK's participants (see io.livekit.android.LiveKit): identity, name and the
// microphone/camera publications as the stand-in server's room service reports them.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant(sid: Sid, identity: Identity?, name: String?) {
    @JvmInline
    value class Identity(val value: String)

    @JvmInline
    value class Sid(val value: String)

    @Volatile
    var sid: Sid = sid
        internal set

    @Volatile
    var identity: Identity? = identity
        internal set

    @Volatile
    var name: String? = name
        internal set

    /** No audio is heard here, so nobody is ever speaking. */
    val isSpeaking: Boolean get() = false

    internal val publications = java.util.concurrent.ConcurrentHashMap<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}

class RemoteParticipant(sid: Sid, identity: Identity?, name: String?) : Participant(sid, identity, name)

class LocalParticipant internal constructor(private val room: Room) : Participant(Sid(""), null, null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setLocalTrack(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.setLocalTrack(Track.Source.CAMERA, enabled)
}
