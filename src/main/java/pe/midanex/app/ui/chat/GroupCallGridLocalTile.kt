/*
 * Draws the user's own tile labelled "Tú" with the local camera track. It is never shown as
 * speaking and gets no moderation callbacks.
 */
package pe.midanex.app.ui.chat

import androidx.compose.runtime.Composable
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

internal class GroupCallGridLocalTile {
    @Composable
    operator fun invoke(
        room: Room,
        localTrack: VideoTrack?,
        videoCall: Boolean,
    ) {
        GroupCallTile(
            room = room, name = "Tú", track = localTrack,
            videoCall = videoCall, isSpeaking = false,
        )
    }
}
