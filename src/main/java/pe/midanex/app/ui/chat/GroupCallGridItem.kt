/*
 * Draws the remote participant at index i as a GroupCallTile. The tile gets its camera video
 * track, its name, the speaking flag, and the role and raised-hand flag looked up in
 * infoByIdentity by identity. The mute and kick callbacks are bound to this participant through
 * the action wrappers.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import pe.midanex.app.data.GroupCallParticipantDto

class GroupCallGridItem {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
        items: List<RemoteParticipant>,
        infoByIdentity: Map<String, GroupCallParticipantDto>,
        room: Room,
        videoCall: Boolean,
        speakingIds: Set<String>,
        canModerate: Boolean,
        onMute: (RemoteParticipant) -> Unit,
        onKick: (RemoteParticipant) -> Unit,
    ) {
        val participant = items[i]
        val track =
            participant
                .getTrackPublication(
                    io.livekit.android.room.track.Track.Source.CAMERA
                )?.track as? VideoTrack
        // A participant with no identity gets an empty id. A null or blank name falls back to the
        // first eight characters of this id.
        val id = participant.identity?.value ?: ""
        val dto = infoByIdentity[id]
        GroupCallTile(
            room = room, name = participant.name?.takeIf { it.isNotBlank() }
                ?: id.take(8), track = track, videoCall = videoCall,
            isSpeaking = id in speakingIds,
            canModerate = canModerate, participantRole = dto?.role,
            isHandRaised = dto?.handRaised ?: false, onMute = MuteParticipantAction(onMute, participant),
            onKick = KickParticipantAction(onKick, participant),
        )
    }
}
