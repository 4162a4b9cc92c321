/*
 * Renders one grid cell: takes the remote participant at index i, derives a label, and hands the
 * room, label, camera video track and speaking flag to ClassTile.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal class ParticipantGridItem(private val items: List<RemoteParticipant>, private val room: Room) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val p = items[i]
        val identity = p.identity?.value.orEmpty()
        // Fall back to a short identity prefix when the participant has no usable name
        val display = p.name?.ifBlank { null } ?: identity.take(8)
        val pub = p.getTrackPublication(Track.Source.CAMERA)
        // Null when there is no camera publication or its track is not a VideoTrack.
        val track = pub?.track as? VideoTrack
        ClassTile(room, display, track, p.isSpeaking)
    }
}
