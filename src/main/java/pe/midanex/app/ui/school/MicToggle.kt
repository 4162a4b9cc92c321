/*
 * Flips microphone mute through the LiveKit room, and updates muted only after the call succeeds.
 */
package pe.midanex.app.ui.school

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

internal class MicToggle(
    private val muted: MutableState<Boolean>,
    private val room: Room
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val wasMuted = muted.value
        // Passing wasMuted inverts the state: when muted is true, the microphone is enabled and
        // muted then becomes false.
        runCatching { room.localParticipant.setMicrophoneEnabled(wasMuted) }
            .onSuccess { muted.value = !wasMuted }
    }
}
