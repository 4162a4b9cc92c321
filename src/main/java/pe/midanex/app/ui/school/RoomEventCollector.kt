/*
 * Collects LiveKit room events into Compose state. Participant joins and leaves, plus remote track
 * subscription and mute changes, re-snapshot the room's remote participants into remotes. A local
 * camera subscription also updates localTrack. A disconnect clears remotes and records an
 * end-of-class message in error, and any other event is ignored.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val room: Room,
    private val localTrack: MutableState<VideoTrack?>,
    private val remotes: MutableState<List<RemoteParticipant>>,
    private val error: MutableState<String?>
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted -> remotes.value = room.remoteParticipants.values.toList()
            is RoomEvent.LocalTrackSubscribed -> {
                val isCamera = value.publication.source == Track.Source.CAMERA
                // Only camera publications replace localTrack, so other local tracks never
                // overwrite the camera preview.
                if (isCamera) {
                    localTrack.value = value.publication.track as? VideoTrack
                }
                remotes.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.Disconnected -> {
                // An earlier error is kept, so the end message only fills an empty slot.
                if (error.value == null) error.value = "La clase terminó"
                remotes.value = emptyList()
            }
            else -> Unit
        }
    }
}
