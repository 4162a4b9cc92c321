/*
 * Turns each room event into writes on the Compose states passed in, so the overlay redraws from
 * those states. Most branches rebuild the remote participant list from room.remoteParticipants
 * after the event instead of editing the old list, so the list matches the room's map at that
 * moment. Data messages are first checked against the sender's role in participants, then compared
 * with session.identity. A matching mute or kick runs in a coroutine launched on scope, so emit
 * returns without waiting for it.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pe.midanex.app.data.CallCredentialsDto
import pe.midanex.app.data.GroupCallParticipantDto

/**
 * Overlay's room event listener as a Kotlin [FlowCollector]: keeps the track,
 * mute, participant and error states in sync and handles moderator commands.
 */
class CallOverlayEventCollector(
    private val room: Room,
    private val effectScope: CoroutineScope,
    private val session: CallCredentialsDto,
    private val scope: CoroutineScope,
    private val remoteTrackState: MutableState<VideoTrack?>,
    private val localTrackState: MutableState<VideoTrack?>,
    private val mutedState: MutableState<Boolean>,
    private val remoteParticipantsState: MutableState<List<RemoteParticipant>>,
    private val errorState: MutableState<String?>,
    private val onClosed: () -> Unit,
    private val participants: State<List<GroupCallParticipantDto>>,
) : FlowCollector<RoomEvent> {
    /**
     * Handles one event per call; event types with no branch go to the empty else and change
     * nothing.
     */
    override suspend fun emit(event: RoomEvent) {
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                // Only video tracks fill the single remote track slot, so with several remote
                // cameras the most recently subscribed one is shown. An audio subscription leaves
                // the slot as it is but still refreshes the list.
                if (track is VideoTrack) remoteTrackState.value = track
                remoteParticipantsState.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Any video unsubscription clears the slot; audio unsubscriptions only refresh the
                // list.
                if (event.track is VideoTrack) remoteTrackState.value = null
                remoteParticipantsState.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.LocalTrackSubscribed -> {
                // Only the camera publication is stored, and screen or microphone sources are
                // ignored. A track that is not video becomes null through the safe cast.
                if (event.publication.source == Track.Source.CAMERA) {
                    localTrackState.value = event.publication.track as? VideoTrack
                }
            }
            is RoomEvent.TrackMuted -> {
                // mutedState follows only the local microphone. Mutes of remote participants only
                // refresh the list, so tiles can read their state again.
                if (event.participant.identity == room.localParticipant.identity &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    mutedState.value = true
                }
                remoteParticipantsState.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.TrackUnmuted -> {
                if (event.participant.identity == room.localParticipant.identity &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    mutedState.value = false
                }
                remoteParticipantsState.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.Disconnected -> {
                // An earlier error message is kept and not replaced by the generic end-of-call
                // text.
                if (errorState.value == null) errorState.value = "La llamada terminó"
            }
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            -> {
                // Joins and leaves rebuild the list from the room's current map.
                remoteParticipantsState.value = room.remoteParticipants.values.toList()
            }
            is RoomEvent.DataReceived -> {
                // Moderator commands arrive as "mute:<identity>" or "kick:<identity>", from the server (no
                // participant) or from the call's host or a moderator; anyone else's are ignored.
                val sender = event.participant?.identity?.value
                // A null sender passes. A named sender passes only if a participants entry has
                // that user id with role "host" or "moderator"; a sender listed as any other role
                // returns here.
                if (sender != null &&
                    participants.value.none { it.user.id == sender && (it.role == "host" || it.role == "moderator") }
                ) {
                    return
                }
                // If decoding fails, the text falls back to a value that matches neither command
                // below.
                val text = runCatching {
                    String(event.data, Charsets.UTF_8)
                }.getOrDefault("")
                // The whole payload must match exactly: for identity "abc" only "mute:abc" mutes,
                // and text aimed at other identities is ignored.
                if (text == "mute:${session.identity}") {
                    scope.launch {
                        runCatching {
                            // If setMicrophoneEnabled throws, runCatching skips the line below, so
                            // mutedState stays unchanged.
                            room.localParticipant.setMicrophoneEnabled(false)
                            mutedState.value = true
                        }
                    }
                } else if (text == "kick:${session.identity}") {
                    scope.launch {
                        runCatching {
                            // onClosed runs only if disconnect returns without throwing.
                            room.disconnect()
                            onClosed()
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}
