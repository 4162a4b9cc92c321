/*
 * Flips the local camera through the LiveKit room and mirrors the outcome into shared Compose
 * state, so cameraOn changes only when setCameraEnabled succeeds.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope

internal class CameraToggle(
    private val room: Room,
    private val cameraOn: MutableState<Boolean>,
    private val localTrack: MutableState<VideoTrack?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val cameraEnabled = !cameraOn.value
        // Any failure is swallowed, which leaves cameraOn as it was.
        runCatching { room.localParticipant.setCameraEnabled(cameraEnabled) }
            .onSuccess { cameraOn.value = cameraEnabled }
        // This runs even after a failure, so localTrack becomes null whenever no camera
        // publication holds a VideoTrack.
        localTrack.value = (room.localParticipant.getTrackPublication(
            Track.Source.CAMERA
        )?.track as? VideoTrack)
    }
}
