/*
 * Lays out a group call as a two-column lazy grid of 150dp tiles. The local tile comes first, then
 * one item per remote participant. Each remote item is handed to GroupCallGridItem along with a
 * user-id lookup of participant info, the speaking set and the moderation callbacks. GroupCallTile
 * draws one person with a speaking border, their video or an initial, optional moderator buttons
 * and a name caption.
 */
package pe.midanex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import pe.midanex.app.data.GroupCallParticipantDto

/** The group call's tiles: mine first, then one per remote participant, two a row. */
@Composable
internal fun GroupCallGrid(
    room: Room,
    localTrack: VideoTrack?,
    videoCall: Boolean,
    participants: List<RemoteParticipant>,
    speakingIds: Set<String>,
    canModerate: Boolean,
    actionParticipants: List<GroupCallParticipantDto>,
    onMute: (RemoteParticipant) -> Unit,
    onRemove: (RemoteParticipant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // associateBy maps each user id to its participant info for direct lookup; if two entries
    // share a user id, the later one wins.
    val infoByIdentity = actionParticipants.associateBy { it.user.id }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier.padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The local tile has no key and is always the first cell.
        item { GroupCallGridLocalTile()(room, localTrack, videoCall) }
        // Keying by sid keeps each tile's state with its participant when others join or leave and
        // the indices shift; duplicate sids would make the lazy grid throw.
        items(participants.size, key = { participants[it].sid.value }) { i ->
            GroupCallGridItem()(
                this, i, participants, infoByIdentity, room, videoCall, speakingIds, canModerate, onMute, onRemove,
            )
        }
    }
}

/** One person in a group call: their video (or initial), name, role, raised hand, and a moderator's buttons. */
@Composable
internal fun GroupCallTile(
    room: Room,
    name: String,
    track: VideoTrack?,
    videoCall: Boolean,
    isSpeaking: Boolean,
    canModerate: Boolean = false,
    participantRole: String? = null,
    isHandRaised: Boolean = false,
    onMute: () -> Unit = {},
    onKick: () -> Unit = {},
) {
    // The border grows from 1dp to 3dp and turns green while isSpeaking is true, sharing the
    // background's 14dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .background(Color(0xFF1E2A28), RoundedCornerShape(14.dp))
            .border(
                width = if (isSpeaking) 3.dp else 1.dp,
                color = if (isSpeaking) Color(0xFF00C853) else Color.White.copy(alpha = 0.12f),
                shape = RoundedCornerShape(14.dp),
            ),
    ) {
        // Video needs both a video call and a track; an audio call shows the initial even when a
        // track is present.
        if (videoCall && track != null) {
            CallVideo(track = track, room = room, modifier = Modifier.fillMaxSize())
        } else {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(52.dp)
                    .background(Color(0xFF00806B), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // For an empty name, take(1) returns an empty string, so the circle is left blank.
                Text(name.take(1).uppercase(), color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
        }
        // The moderator buttons sit top right and exist only when canModerate is true; otherwise
        // the no-op default callbacks are never reached.
        if (canModerate) {
            Row(modifier = Modifier.align(Alignment.TopEnd)) {
                IconButton(onClick = onMute) {
                    Icon(Icons.Filled.MicOff, contentDescription = "Silenciar a $name", tint = Color.White)
                }
                IconButton(onClick = onKick) {
                    Icon(Icons.Filled.PersonRemove, contentDescription = "Retirar a $name", tint = Color.White)
                }
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(8.dp),
        ) {
            // callRoleLabel's text is joined right after the name with no added space, and the
            // raised-hand mark comes last.
            Text(
                text = name + callRoleLabel(participantRole) + if (isHandRaised) " ✋" else "",
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
