/*
 * Renders the local participant's grid tile, labelled "Tú" and fed the track held in localTrack.
 * The tile updates whenever CameraToggle or RoomEventCollector replaces that track.
 */
package pe.midanex.app.ui.school

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

internal class SelfTile(
    private val room: Room,
    private val localTrack: MutableState<VideoTrack?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        ClassTile(room, "Tú", localTrack.value, false)
    }
}
