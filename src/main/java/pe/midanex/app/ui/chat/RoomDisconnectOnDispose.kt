package pe.midanex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.room.Room

/** Disconnects the local room when the overlay leaves composition. */
class RoomDisconnectOnDispose(
    private val scope: DisposableEffectScope,
    private val room: Room,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { room.disconnect() }
    }
}
