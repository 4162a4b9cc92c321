// Stand-in for the LiveKit Android SDK's room events (see io.livekit.android.LiveKit): the events the app handles,
// raised by the stand-in Room from what the stand-in server's room service reports.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

/** A stream of events; [events] is hot: a collector sees the events raised after it starts. */
class EventListenable<out T>(val events: SharedFlow<T>)

suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (T) -> Unit) {
    events.collect { action(it) }
}

sealed class RoomEvent(val room: Room) {
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) :
        RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val participant: RemoteParticipant) : RoomEvent(room)

    /** Raised here when the local participant publishes a track (its camera). */
    class LocalTrackSubscribed(room: Room, val publication: TrackPublication, val participant: LocalParticipant) :
        RoomEvent(room)
    class TrackMuted(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class TrackUnmuted(room: Room, val participant: Participant, val publication: TrackPublication) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?) : RoomEvent(room)

    /** [error] is null when the room was left or closed normally. */
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
}
